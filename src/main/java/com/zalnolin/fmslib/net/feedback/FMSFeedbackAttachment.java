package com.zalnolin.fmslib.net.feedback;

import java.io.File;
import java.util.UUID;

/**
 * A file sent with a feedback: its type ("log", "screenshot", ...), the file and an identifier
 * that names it in the upload URL.
 */
public class FMSFeedbackAttachment {
    public String id;
    public String type;
    /**
     * Transient fields are skipped by Java serialization and by Gson's defaults, so the File
     * itself is not sent; filename carries its name.
     */
    public transient File file;
    public String filename;

    public FMSFeedbackAttachment(String type, File file) {
        // A new random UUID for each attachment object.
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.file = file;
        // A null file gives a null filename.
        this.filename = file == null ? null : file.getName();
    }

    public String getId() { return id; }

    public String getType() { return type; }

    public File getFile() { return file; }
}
