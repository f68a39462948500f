/*
 * Serializable record holding company, contact, place and the chosen process line, series and
 * machine by name, plus sync state. The database generates fake_id on insert. real_id and the
 * three flags track what has reached the server.
 */
package com.daldenix.vtecsalemaster.Widget.ORM;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class BusinessTable implements Serializable {

    @DatabaseField(generatedId = true)
    public int fake_id;//本地ID

    @DatabaseField
    public int real_id;//服务器返回的ID，如果是-1，证明现在本地还未和服务器同步

    @DatabaseField
    public int series_id;

    /**
     * Text columns default to empty strings, so a freshly built record stores "" rather than null.
     */
    @DatabaseField
    public String status = "";

    @DatabaseField
    public String principal = "";

    @DatabaseField
    public String company_name = "";

    @DatabaseField
    public String contact_person = "";

    @DatabaseField
    public String phone = "";

    @DatabaseField
    public String email = "";

    @DatabaseField
    public String place = "";

    @DatabaseField
    public String processline_name = "";

    @DatabaseField
    public String series_name = "";

    @DatabaseField
    public String machine_name = "";

    @DatabaseField
    public String Attachment_IDs = "";//记录所有附件的ID

    @DatabaseField
    public int machine_id = -1;//机台ID

    @DatabaseField
    public boolean needUpdate = false;//该表项需要重新上传至服务器

    @DatabaseField
    public boolean isAttachmentUpdated = false;//机台上的附件至服务器有无更新

    @DatabaseField
    public boolean isSpecUpdated = false;//机台详细内容至服务器有无更新

}
