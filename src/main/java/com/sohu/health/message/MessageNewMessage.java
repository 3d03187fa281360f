/*
 * Event object for a conversation's new-message state: a type code, a conversation id and an
 * optional extra string.
 */
package com.sohu.health.message;

public class MessageNewMessage {
    /**
     * slidemenu中的消息item的icon的状态
     *
     */
    public static final int TYPE_ACCEPT = 51;
    /**
     * The three type codes 51, 52 and 53 are the values expected in newMessage_type.
     */
    public static final int TYPE_NORMAL = 52;
    public static final int TYPE_OVER = 53;

    public int newMessage_type;
    public String conversation_id;
    /**
     * Stays null when the two-argument constructor is used.
     */
    public String another;
    public MessageNewMessage(int type, String conversation_id) {
        this.newMessage_type = type;
        this.conversation_id = conversation_id;
    }

    public MessageNewMessage(int type,String conversation_id ,String another){
        this.newMessage_type=type;
        this.conversation_id=conversation_id;
        this.another=another;
    }
}
