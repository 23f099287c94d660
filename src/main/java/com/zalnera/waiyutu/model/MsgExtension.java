package com.zalnera.waiyutu.model;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * The chat's media extension of an XMPP message: media holds the whole
 * &lt;media xmlns='http://www.chatapp.example' .../&gt; element as written by the chat screen.
 */
public class MsgExtension implements ExtensionElement {
    public String media;

    @Override
    public String getElementName() {
        return "media";
    }

    @Override
    public String getNamespace() {
        return "http://www.chatapp.example";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return media;
    }
}
