/*
 * Maps a file name or path to a FileCategory by its extension, which is the text after the last
 * dot, lower-cased. The constructor fills a lookup table once. getFileCategory extracts the
 * extension with getExtension, looks it up and falls back to ETC. A shared instance is exposed
 * through a public static field and getInstance, and the public constructor can build more
 * instances.
 */
package app.storage;

import app.core.FileCategory;

import java.util.HashMap;
import java.util.Map;

public class FileTypeMapper {
  /**
   * Keys are lower-case extensions without the dot, and values are IMAGE, VIDEO, AUDIO or
   * DOCUMENT. The constructor is the only place that writes it; every later call only reads it.
   */
  private Map extensionMap = new HashMap();
  /**
   * Created when the class loads, so the table is filled before any caller of getInstance can read
   * it.
   */
  public static final FileTypeMapper instance = new FileTypeMapper();

  /**
   * Returns "" rather than null for every case without a usable extension, so callers need no null
   * check.
   */
  private String getExtension(String fileName) {
    if (fileName == null || fileName.isEmpty()) {
      return "";
    }

    int lastDotIndex = fileName.lastIndexOf('.');
    // A dot at index 0 or at the very end gives no extension, so ".profile" and "photo." both
    // return "". The test looks at the whole string. For a path, only a leading dot is excluded:
    // "/home/.profile" gives "profile". A dot in a folder name alone makes "/a.b/c" give "b/c",
    // which matches nothing and becomes ETC.
    if (lastDotIndex <= 0 || lastDotIndex >= fileName.length() - 1) {
      return "";
    }

    // Lower-casing makes lookup case-insensitive, so "Photo.JPG" gives "jpg".
    return fileName.substring(lastDotIndex + 1).toLowerCase();
  }

  public static FileTypeMapper getInstance() {
    return instance;
  }

  /**
   * Never returns null: missing, empty and unknown extensions all yield ETC. The table holds only
   * four categories, so the possible results are IMAGE, VIDEO, AUDIO, DOCUMENT and ETC.
   */
  public FileCategory getFileCategory(String fileName) {
    String extension = getExtension(fileName);
    if (!extension.isEmpty()) {
      // The extension is already lower-case here, so this second toLowerCase changes nothing.
      FileCategory category = (FileCategory)extensionMap.get(extension.toLowerCase());
      if (category != null) {
        return category;
      }
    }

    return FileCategory.ETC;
  }

  /**
   * The field initializer creates extensionMap before this body runs. Keys must be lower-case or
   * they can never match, because lookups are lower-cased. A key put twice keeps only its last
   * category, so each extension must appear once.
   */
  public FileTypeMapper() {
    // Image extensions. Each spelling needs its own entry, so "jpg", "jpe" and "jpeg" are listed
    // separately.
    extensionMap.put("bm", FileCategory.IMAGE);
    extensionMap.put("bmp", FileCategory.IMAGE);
    extensionMap.put("ico", FileCategory.IMAGE);
    extensionMap.put("ief", FileCategory.IMAGE);
    extensionMap.put("iefs", FileCategory.IMAGE);
    extensionMap.put("fpx", FileCategory.IMAGE);
    extensionMap.put("g3", FileCategory.IMAGE);
    extensionMap.put("gif", FileCategory.IMAGE);
    extensionMap.put("art", FileCategory.IMAGE);
    extensionMap.put("jfif", FileCategory.IMAGE);
    // An extension is everything after the last dot, so entries with hyphens such as this one
    // match exactly as written.
    extensionMap.put("jfif-tbnl", FileCategory.IMAGE);
    extensionMap.put("jpe", FileCategory.IMAGE);
    extensionMap.put("nap", FileCategory.IMAGE);
    extensionMap.put("naplps", FileCategory.IMAGE);
    extensionMap.put("nif", FileCategory.IMAGE);
    extensionMap.put("niff", FileCategory.IMAGE);
    extensionMap.put("pbm", FileCategory.IMAGE);
    extensionMap.put("pct", FileCategory.IMAGE);
    extensionMap.put("pcx", FileCategory.IMAGE);
    extensionMap.put("pgm", FileCategory.IMAGE);
    extensionMap.put("pic", FileCategory.IMAGE);
    extensionMap.put("pict", FileCategory.IMAGE);
    extensionMap.put("pm", FileCategory.IMAGE);
    extensionMap.put("png", FileCategory.IMAGE);
    extensionMap.put("ppm", FileCategory.IMAGE);
    extensionMap.put("qif", FileCategory.IMAGE);
    extensionMap.put("qti", FileCategory.IMAGE);
    extensionMap.put("qtif", FileCategory.IMAGE);
    extensionMap.put("rast", FileCategory.IMAGE);
    extensionMap.put("rf", FileCategory.IMAGE);
    extensionMap.put("rgb", FileCategory.IMAGE);
    extensionMap.put("rp", FileCategory.IMAGE);
    extensionMap.put("svf", FileCategory.IMAGE);
    extensionMap.put("tif", FileCategory.IMAGE);
    extensionMap.put("turbot", FileCategory.IMAGE);
    extensionMap.put("wbmp", FileCategory.IMAGE);
    extensionMap.put("xbm", FileCategory.IMAGE);
    extensionMap.put("xif", FileCategory.IMAGE);
    extensionMap.put("xpm", FileCategory.IMAGE);
    extensionMap.put("x-png", FileCategory.IMAGE);
    extensionMap.put("xwd", FileCategory.IMAGE);
    extensionMap.put("tiff", FileCategory.IMAGE);
    extensionMap.put("jpeg", FileCategory.IMAGE);
    extensionMap.put("jpg", FileCategory.IMAGE);
    extensionMap.put("jps", FileCategory.IMAGE);
    extensionMap.put("jut", FileCategory.IMAGE);
    extensionMap.put("mcf", FileCategory.IMAGE);
    extensionMap.put("heic", FileCategory.IMAGE);
    extensionMap.put("heif", FileCategory.IMAGE);
    extensionMap.put("webp", FileCategory.IMAGE);
    extensionMap.put("dng", FileCategory.IMAGE);
    extensionMap.put("svg", FileCategory.IMAGE);
    // Video extensions. Each maps to VIDEO, which FileScanner totals under the video size and
    // count.
    extensionMap.put("avs", FileCategory.VIDEO);
    extensionMap.put("flv", FileCategory.VIDEO);
    extensionMap.put("afl", FileCategory.VIDEO);
    extensionMap.put("asf", FileCategory.VIDEO);
    extensionMap.put("avi", FileCategory.VIDEO);
    extensionMap.put("dif", FileCategory.VIDEO);
    extensionMap.put("dl", FileCategory.VIDEO);
    extensionMap.put("dv", FileCategory.VIDEO);
    extensionMap.put("fif", FileCategory.VIDEO);
    extensionMap.put("fli", FileCategory.VIDEO);
    extensionMap.put("gl", FileCategory.VIDEO);
    extensionMap.put("isu", FileCategory.VIDEO);
    extensionMap.put("m1v", FileCategory.VIDEO);
    extensionMap.put("m2v", FileCategory.VIDEO);
    extensionMap.put("mjpg", FileCategory.VIDEO);
    extensionMap.put("moov", FileCategory.VIDEO);
    extensionMap.put("mov", FileCategory.VIDEO);
    extensionMap.put("movie", FileCategory.VIDEO);
    extensionMap.put("mpe", FileCategory.VIDEO);
    extensionMap.put("mpeg", FileCategory.VIDEO);
    extensionMap.put("mpg", FileCategory.VIDEO);
    extensionMap.put("mv", FileCategory.VIDEO);
    extensionMap.put("qt", FileCategory.VIDEO);
    extensionMap.put("qtc", FileCategory.VIDEO);
    extensionMap.put("rv", FileCategory.VIDEO);
    extensionMap.put("vdo", FileCategory.VIDEO);
    extensionMap.put("viv", FileCategory.VIDEO);
    extensionMap.put("vivo", FileCategory.VIDEO);
    extensionMap.put("vos", FileCategory.VIDEO);
    extensionMap.put("xdr", FileCategory.VIDEO);
    extensionMap.put("xsr", FileCategory.VIDEO);
    extensionMap.put("mp4", FileCategory.VIDEO);
    extensionMap.put("m4v", FileCategory.VIDEO);
    // Audio extensions. Each maps to AUDIO, which FileScanner totals under the audio size and
    // count.
    extensionMap.put("gsd", FileCategory.AUDIO);
    extensionMap.put("aif", FileCategory.AUDIO);
    extensionMap.put("aifc", FileCategory.AUDIO);
    extensionMap.put("aiff", FileCategory.AUDIO);
    extensionMap.put("au", FileCategory.AUDIO);
    extensionMap.put("it", FileCategory.AUDIO);
    extensionMap.put("jam", FileCategory.AUDIO);
    extensionMap.put("kar", FileCategory.AUDIO);
    extensionMap.put("la", FileCategory.AUDIO);
    extensionMap.put("lam", FileCategory.AUDIO);
    extensionMap.put("lma", FileCategory.AUDIO);
    extensionMap.put("m2a", FileCategory.AUDIO);
    extensionMap.put("m3u", FileCategory.AUDIO);
    extensionMap.put("mid", FileCategory.AUDIO);
    extensionMap.put("midi", FileCategory.AUDIO);
    extensionMap.put("mjf", FileCategory.AUDIO);
    extensionMap.put("mod", FileCategory.AUDIO);
    extensionMap.put("mp2", FileCategory.AUDIO);
    extensionMap.put("mp3", FileCategory.AUDIO);
    extensionMap.put("mpa", FileCategory.AUDIO);
    extensionMap.put("mpga", FileCategory.AUDIO);
    extensionMap.put("my", FileCategory.AUDIO);
    extensionMap.put("pfunk", FileCategory.AUDIO);
    extensionMap.put("qcp", FileCategory.AUDIO);
    extensionMap.put("ra", FileCategory.AUDIO);
    extensionMap.put("ram", FileCategory.AUDIO);
    extensionMap.put("rmp", FileCategory.AUDIO);
    extensionMap.put("rpm", FileCategory.AUDIO);
    extensionMap.put("s3m", FileCategory.AUDIO);
    extensionMap.put("sid", FileCategory.AUDIO);
    extensionMap.put("snd", FileCategory.AUDIO);
    extensionMap.put("tsi", FileCategory.AUDIO);
    extensionMap.put("tsp", FileCategory.AUDIO);
    extensionMap.put("voc", FileCategory.AUDIO);
    extensionMap.put("vox", FileCategory.AUDIO);
    extensionMap.put("vqe", FileCategory.AUDIO);
    extensionMap.put("vqf", FileCategory.AUDIO);
    extensionMap.put("vql", FileCategory.AUDIO);
    extensionMap.put("wav", FileCategory.AUDIO);
    extensionMap.put("xm", FileCategory.AUDIO);
    extensionMap.put("aac", FileCategory.AUDIO);
    extensionMap.put("m4a", FileCategory.AUDIO);
    extensionMap.put("m4p", FileCategory.AUDIO);
    extensionMap.put("caf", FileCategory.AUDIO);
    // Document extensions. Any extension not listed anywhere in this table maps to ETC.
    extensionMap.put("doc", FileCategory.DOCUMENT);
    extensionMap.put("docx", FileCategory.DOCUMENT);
    extensionMap.put("pdf", FileCategory.DOCUMENT);
    extensionMap.put("ppt", FileCategory.DOCUMENT);
    extensionMap.put("pptx", FileCategory.DOCUMENT);
    extensionMap.put("xls", FileCategory.DOCUMENT);
    extensionMap.put("xlsx", FileCategory.DOCUMENT);
  }
}
