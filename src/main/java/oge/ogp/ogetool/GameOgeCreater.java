/*
 * Packs the files under a base folder into one output stream and records, for each file written,
 * its relative path, size, MD5 hex digest and byte offset in that stream. The caller writes the
 * 6-byte header first and then calls walk once per top folder. pos carries the running offset
 * across those calls, and FileList collects the entries in the order their bytes were written.
 */
package oge.ogp.ogetool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

class GameOgeCreater
{
    private static char sHex[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private MessageDigest md5Provider;
    private String basePath;
    private int pos;
    List<OrangeFileDesc> FileList;

    GameOgeCreater(String path)
    {
        basePath = path;
        try {
            md5Provider = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        FileList = new ArrayList<>();
        pos = 6; // game.oge (magic=6 bytes) will add to the first
    }

    void walk(String path, FileOutputStream outputStream)
    {
        // A missing folder is skipped silently. Subfolders recurse with the relative path extended
        // by a slash and the folder name.
        File root = new File(basePath + "/" + path);
        if (!root.exists())
            return;

        for (File f : root.listFiles())
        {
            if (f.isDirectory()) {
                walk(path + "/" + f.getName(), outputStream);
            }
            else
            {
                if (f.getName().equals("StoryNew.data"))
                    continue;

                try (FileInputStream fs = new FileInputStream(f)) {
                    OrangeFileDesc desc = new OrangeFileDesc();
                    // Only the file name is lower-cased; folder names in the path keep their case.
                    desc.Path = path + "/" + f.getName().toLowerCase();
                    OgeFunc.appendMsg(desc.Path);

                    byte[] buffer = new byte[4096];
                    int nRead;
                    desc.FileSize = 0;
                    while ((nRead = fs.read(buffer)) > 0) {
                        md5Provider.update(buffer, 0, nRead);
                        outputStream.write(buffer, 0, nRead);
                        desc.FileSize += nRead;
                        pos += nRead;
                    }

                    StringBuilder s = new StringBuilder();
                    // digest() also resets the provider, so the next file starts a fresh hash; the
                    // error path resets it explicitly for the same reason.
                    byte[] digest = md5Provider.digest();
                    for (byte b : digest) {
                        // Each byte becomes two lower-case hex digits, high nibble first. The
                        // masks drop sign extension, so the byte 0xAB gives a, then b.
                        s.append(sHex[(b >> 4) & 0xf]);
                        s.append(sHex[b & 0xf]);
                    }
                    desc.Md5 = s.toString();

                    // StartPos is the running total before this file; on an IOException the entry
                    // is not added, but pos still counts the bytes already written to game.oge.
                    desc.StartPos = pos - desc.FileSize;
                    FileList.add(desc);
                } catch (IOException e) {
                    e.printStackTrace();
                    md5Provider.reset();
                }
            }
        }
    }
}
