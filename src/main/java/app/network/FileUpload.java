/*
 * Immutable holder for one multipart part. The byte array is stored as passed rather than copied,
 * so later changes to it show through.
 */
package app.network;

/**
 * One file sent as a part of a multipart request. contentType is written as is on the part's
 * Content-type line.
 */
public class FileUpload {
    public final String name;
    public final String fileName;
    public final String contentType;
    public final byte[] data;

    public FileUpload(String name, String fileName, String contentType, byte[] data) {
        this.name = name;
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }
}
