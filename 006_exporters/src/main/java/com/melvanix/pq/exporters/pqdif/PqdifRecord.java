/*
 * One record made of a type tag and a body collection, written either as a text dump or as binary
 * with a 64-byte header before the serialized body. A record without data writes nothing in either
 * form.
 */
package com.melvanix.pq.exporters.pqdif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class PqdifRecord {
  public boolean hasData = false;
  public GUID tagRecord = pqdif_const.guidRecordSignaturePQDIF;
  public GUID tagRecordType;
  public PqdifCollection body = new PqdifCollection();

  public void write(Writer out) throws IOException {
    if (!this.hasData) {
      return;
    }
    out.write("\r\n============================== New record\r\n\r\n");
    out.write("- " + pqdif_const.getNameGUID(tagRecordType) + " (level 0)\r\n");
    body.write(out, "", 0);
    out.flush();
  }

  private ByteArrayOutputStream bufferBody = new ByteArrayOutputStream();

  public void write(PqdifWriter writer, OutputStream out, boolean isLast) throws IOException {
    if (!this.hasData) {
      return;
    }

    this.bufferBody.reset();
    // Serializing the body first gives its size for the header, and offset 0 makes its data
    // offsets relative to the body start.
    body.write(writer, this.bufferBody, 0);

    // Record header is 64 bytes
    int sizeHeader = 0x40;
    int sizeBody = this.bufferBody.size();

    // writer.size is the running file length, so the link points to where the next record starts.
    // At size 0 with a 100-byte body the link is 164, and size becomes 164.
    int linkNextRecord = (isLast) ? 0 : (writer.size + sizeHeader + sizeBody);
    writer.size = writer.size + sizeHeader + sizeBody;

    writer.writeGUID(out, this.tagRecord);
    writer.writeGUID(out, this.tagRecordType);
    writer.writeINT4(out, sizeHeader);
    writer.writeINT4(out, sizeBody);
    writer.writeINT4(out, linkNextRecord);
    writer.writeINT4(out, 0);
    writer.writeINT4(out, 0);
    writer.writeINT4(out, 0);
    writer.writeINT4(out, 0);
    writer.writeINT4(out, 0);
    this.bufferBody.writeTo(out);
  }
}
