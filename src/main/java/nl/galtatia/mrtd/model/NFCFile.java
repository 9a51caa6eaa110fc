/*
 * A chip file identified by a short file id (fid) and holding its raw bytes. Equality and hashCode
 * use only the fid, so a hash set keeps at most one file per fid whatever the content.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

public class NFCFile implements Serializable {

    private static final long serialVersionUID = 1L;
    byte[] content;
    short fid;

    /**
     * The content array is cloned so the copy does not share bytes with this file; null content
     * stays null.
     */
    NFCFile copy() {
        NFCFile res = new NFCFile();
        res.setFid(this.getFid());
        byte[] content = this.getContent();
        if (content != null) {
            res.setContent(Arrays.copyOf(content, content.length));
        }
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        // Content is ignored, so two files with the same fid but different bytes are equal; any
        // object that is not an NFCFile is never equal.
        if (obj instanceof NFCFile) {
            NFCFile other = (NFCFile) obj;
            return this.fid == other.fid;
        } else {
            return super.equals(obj);
        }
    }

    public byte[] getContent() {
        return content;
    }

    public short getFid() {
        return fid;
    }

    @Override
    public int hashCode() {
        // The short is widened to int; for example fid 0x0101 hashes to 257.
        return fid;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setFid(short fid) {
        this.fid = fid;
    }
}
