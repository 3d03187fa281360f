/*
 * Event object carrying whether a new question is waiting.
 */
package com.sohu.health.message;

public class MessageNewQuestion {

    public boolean newQuestion = true;//默认有消息

    public MessageNewQuestion(boolean newQuestion) {
        this.newQuestion = newQuestion;
    }
}
