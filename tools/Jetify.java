/*
 * Build step (java tools/Jetify.java DIR...): what Android's Jetifier does for the ARouter jars.
 * arouter-api 1.5.2 and arouter-compiler 1.5.2 name the old support library (android.support.v4.app.
 * Fragment/ActivityCompat/ActivityOptionsCompat, android.support.annotation), which this androidx app
 * does not have; this rewrites those names to their androidx classes in the constant pool of every
 * .class file under the given folders (nothing else in the class files changes).
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

public class Jetify {
    static final String[][] MAP = {
        {"android/support/v4/app/ActivityOptionsCompat", "androidx/core/app/ActivityOptionsCompat"},
        {"android/support/v4/app/ActivityCompat", "androidx/core/app/ActivityCompat"},
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/annotation/", "androidx/annotation/"},
        {"android.support.v4.app.Fragment", "androidx.fragment.app.Fragment"},
    };

    public static void main(String[] args) throws IOException {
        for (String dir : args) {
            List<Path> files;
            try (Stream<Path> s = Files.walk(Paths.get(dir))) {
                files = s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path p : files) rewrite(p);
        }
    }

    static void rewrite(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream buf = new ByteArrayOutputStream(bytes.length + 64);
        DataOutputStream out = new DataOutputStream(buf);
        out.writeLong(in.readLong()); // magic, minor, major
        int count = in.readUnsignedShort();
        out.writeShort(count);
        boolean changed = false;
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    String s = in.readUTF(), t = s;
                    for (String[] m : MAP) t = t.replace(m[0], m[1]);
                    changed |= !t.equals(s);
                    out.writeUTF(t);
                    break;
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                default: throw new IOException(file + ": constant tag " + tag);
            }
        }
        if (!changed) return;
        in.transferTo(out);
        out.flush();
        Files.write(file, buf.toByteArray());
    }
}
