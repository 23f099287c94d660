/*
 * Gson type token for a JSONResult whose data is a single UpdateWord.
 */
package com.zalnera.waiyutu.course;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UpdateWord;

class UpdateWordResultType extends TypeToken<JSONResult<UpdateWord>>{
}
