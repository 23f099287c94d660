/*
 * A Gson type token that keeps the full JSONResult<List<Contact>> type at run time; the
 * constructor argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.Contact;
import cn.zalnera.JSONResult;

import java.util.List;

class ContactListTypeToken extends TypeToken<JSONResult<List<Contact>>> {
    ContactListTypeToken(PrivateChatCallback privateChatCallback) {
    }
}
