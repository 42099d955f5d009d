/*
 * The links of one file card: file, media, download and share.
 */
package mobile9.backend.model;

public class FileLinks {
    public String file;
    public String media;
    public String download;
    public String share;
}
