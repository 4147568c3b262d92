/*
 * Stand-in for the Qiyu library's ConsultSource (see Unicorn.java): where a chat comes from and
 * whom it goes to.
 */
package com.qiyukf.unicorn.api;

public class ConsultSource {
    public final String uri;
    public final String title;
    public final String custom;
    public long robotId;
    public long staffId;
    public long groupId;
    public boolean robotFirst;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
