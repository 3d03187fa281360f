package com.sohu.health.qanda;

/**
 * One row of a conversation (a message or a time/system row). id is the conversation id.
 * author_type: 99 me, 100 the other side, 101 system/time row. content_type: 1 text, 2 image,
 * 3 audio. transferStatus: 0 not yet sent or downloaded, 1 done.
 */
public class ConversationItem {
    private String id;
    private int author_type;
    private int content_type;
    private long create_time;
    private String content;
    private String url;
    private int sequence;
    private int transferStatus;

    public ConversationItem(String id, int author_type, int content_type, long create_time,
                            String content, String url, int sequence, int transferStatus) {
        this.id = id;
        this.author_type = author_type;
        this.content_type = content_type;
        this.create_time = create_time;
        this.content = content;
        this.url = url;
        this.sequence = sequence;
        this.transferStatus = transferStatus;
    }

    public String getId() {
        return id;
    }

    public int getAuthor_type() {
        return author_type;
    }

    public int getContent_type() {
        return content_type;
    }

    public long getCreate_time() {
        return create_time;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public int getSequence() {
        return sequence;
    }

    public int getTransferStatus() {
        return transferStatus;
    }
}
