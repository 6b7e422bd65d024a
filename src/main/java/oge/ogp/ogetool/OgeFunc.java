/*
 * Packs a game folder into the game.oge data file plus the map.oge index, and unpacks them again
 * into a game folder, posting progress lines to the main screen's log. Packing streams the four
 * top folders into game.oge through GameOgeCreater and then writes the collected entries to
 * map.oge. Unpacking reads those entries back in the same field order and copies each byte range
 * out of game.oge. Both run on a worker thread and report failures only through the log.
 */
package oge.ogp.ogetool;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
class OgeFunc
{
    // 添加一条日志，发送消息至Handler
    static void appendMsg(String s)
    {
        // Posts through the main screen's handler, so the text is appended on the UI thread
        // whichever thread calls this.
        MainActivity.sHandler.obtainMessage(MainActivity.MSG_APPEND_LOG, s).sendToTarget();
    }

    static void pack(String path)
    {
        GameOgeCreater op = new GameOgeCreater(path);
        File folder = new File(path + "/oge/");
        if (!folder.exists())
            folder.mkdir();

        // 先打包成game.oge
        File gameFile = new File(path + "/oge/game.oge");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(gameFile);

            // These 6 magic bytes are why GameOgeCreater starts its offset at 6.
            out.write('O');
            out.write('R');
            out.write('G');
            out.write('M');
            out.write('U');
            out.write('L');

            appendMsg("打包data目录:");
            // The folders are packed in this order, so their bytes follow one another in game.oge
            // in the same order.
            op.walk("data", out);
            appendMsg("打包audio目录:");
            op.walk("audio", out);
            appendMsg("打包font目录:");
            op.walk("font", out);
            appendMsg("打包graphics目录:");
            op.walk("graphics", out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            appendMsg("创建game.oge失败！");
            // On this failure map.oge is not written at all.
            return;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        // 再打包成map.oge
        File mapFile = new File(path + "/oge/map.oge");
        OrangeWriter writer = null;
        try {
            FileOutputStream fs = new FileOutputStream(mapFile);
            writer = new OrangeWriter(fs);
            writer.write('O');
            writer.write('R');
            writer.write('G');
            writer.write('R');
            writer.write('E');
            writer.write('S');
            // Together with the 6 letters above, these 4 bytes make the 10-byte header that unpack
            // skips.
            writer.write(0x66);
            writer.write(0xCC);
            writer.write(0xFF);
            writer.write(0x0);
            // The entry count comes first, then path, digest, size and start offset for each
            // entry, the same order unpack reads them in.
            writer.writeInt32(op.FileList.size());
            for (OrangeFileDesc desc : op.FileList) {
                writer.writeString(desc.Path);
                writer.writeString(desc.Md5);
                writer.writeInt32(desc.FileSize);
                writer.writeInt32(desc.StartPos);
            }
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            appendMsg("创建map.oge失败！");
            return;
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
        appendMsg(String.format("打包了 %d 个文件！", op.FileList.size()));

        if (op.FileList.size() == 0) // 没有打包成功任何文件
        {
            // Both outputs are removed before the folder, which can only be deleted once it is
            // empty.
            gameFile.delete();
            mapFile.delete();
            folder.delete();
        }
        else
            appendMsg("oge文件保存在：" + folder.getAbsolutePath());
    }

    /**
     * Expects path to be the folder that holds map.oge and game.oge, as the chooser returns in
     * unpack mode; files are written to a game folder beside them.
     */
    static void unpack(String path)
    {
        // 读取map.oge
        File mapFile = new File(path + "/map.oge");
        if (!mapFile.exists())
            appendMsg("文件不存在：" + mapFile.getAbsolutePath());
        File gameFile = new File(path + "/game.oge");
        if (!gameFile.exists())
            appendMsg("文件不存在：" + gameFile.getAbsolutePath());

        List<OrangeFileDesc> list = new ArrayList<>();
        OrangeReader reader = null;
        try {
            FileInputStream fs = new FileInputStream(mapFile);
            reader = new OrangeReader(fs);

            reader.skip(10); // 10-byte header
            int count = reader.readInt32();

            for (int i = 0; i < count; ++i) {
                OrangeFileDesc desc = new OrangeFileDesc();
                desc.Path = reader.readString();
                desc.Md5 = reader.readString();
                desc.FileSize = reader.readInt32();
                desc.StartPos = reader.readInt32();
                list.add(desc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            appendMsg("解析map.oge失败！");
            return;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        // 然后解压game.oge
        String dirOut = path + "/game/";
        RandomAccessFile raf = null;
        FileOutputStream fos = null;
        try {
            byte[] buffer = new byte[4096];
            // The canonical output root is taken once, so every entry's resolved path can be
            // compared against it.
            File baseDir = new File(dirOut).getCanonicalFile();
            raf = new RandomAccessFile(gameFile, "r");
            for (int i = 0; i < list.size(); ++i) {
                OrangeFileDesc desc = list.get(i);
                appendMsg(String.format("[%d/%d] %s", i + 1, list.size(), desc.Path));

                // create output dir for file item
                File outFile = new File(dirOut + desc.Path);
                // Entry paths are relative, such as data/x.png, and dirOut ends in a slash, giving
                // path/game/data/x.png. An entry whose canonical path leaves the game folder, such
                // as ../x, is logged and skipped.
                if (!isInsideDir(baseDir, outFile)) {
                    appendMsg("路径无效，已跳过：" + desc.Path);
                    continue;
                }
                File outDir = outFile.getParentFile();
                if (!outDir.exists())
                    outDir.mkdirs();

                // extract file item to output file
                fos = new FileOutputStream(outFile);
                // Each entry is read from its own start offset, so the order of the entries in the
                // list does not matter.
                raf.seek(desc.StartPos);
                int nRead, total = 0;
                while (total < desc.FileSize)
                {
                    // Reads at most the buffer size or what is left of this entry, so it never
                    // runs into the next entry's bytes; an empty read at the end of game.oge stops
                    // the copy early.
                    nRead = raf.read(buffer, 0, Math.min(buffer.length, desc.FileSize - total));
                    if (nRead > 0) {
                        fos.write(buffer, 0, nRead);
                        total += nRead;
                    }
                    else break;
                }
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            appendMsg("提取文件时出现错误！");
            return;
        }
        finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        appendMsg("解包成功！");
        appendMsg("文件保存在：" + dirOut);
    }

    /**
     * Compares against the base with a trailing separator, so /sd/game/ accepts
     * /sd/game/data/a.png but rejects a sibling such as /sd/gamex/a.png. Only file is
     * canonicalised here, so baseDir must already be canonical.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException
    {
        String base = baseDir.getPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
