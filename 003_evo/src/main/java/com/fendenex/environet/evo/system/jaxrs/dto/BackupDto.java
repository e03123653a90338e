package com.fendenex.environet.evo.system.jaxrs.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A backup file: where it is, its size in bytes, when it was made, and the version of the
 * product it was made with. A restore names the backup by its file path.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupDto {
    private String filePath;
    /**
     * In bytes; a long, so files over 2 GB fit.
     */
    private long fileSize;
    private Date created;
    private String version;
}
