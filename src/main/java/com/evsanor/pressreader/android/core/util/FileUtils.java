package com.evsanor.pressreader.android.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class provides the functionalities to handle files.
 */
public final class FileUtils {
    /**
     * Index i stands for 1024^i bytes. formatFileSize never prints entry 0; it only marks sizes
     * under 1 KB.
     */
    public static final String[] SIZE_UNITS = {"&nbsp;", "K", "M", "G", "T" };
    public static DecimalFormat SIZE_FORMAT;

    static {
        // The number instance follows the device locale, so grouping and decimal separators vary.
        // The pattern keeps at most two decimals, so 1536 bytes formats as "1.5".
        SIZE_FORMAT = (DecimalFormat) DecimalFormat.getNumberInstance();
        SIZE_FORMAT.applyPattern("#,###.##");
    }

    /**
     * Copy stream data and save it to a file
     *
     * @param content stream to save in file
     * @param filePath output file path
     */
    public static void copyStreamToFile(InputStream content, String filePath) {
        // An existing file is overwritten. The caller still owns and closes the content stream.
        // Both IOException and OutOfMemoryError surface as an unchecked RuntimeException.
        BufferedOutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(filePath), 20480);
            int count;
            byte data[] = new byte[2048];
            while ((count = content.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
        } catch (IOException e) {
            throw new RuntimeException("Unable to copy data to " + filePath, e);
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("There are no memory to copy data to " + filePath, e);
        } finally {
            closeQuietly(output);
        }
    }

    /**
     * Closes <code>Closeable</code>
     *
     * @param closeable Closeable to close
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument is allowed, and any failure while closing is swallowed.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Ensure that the directory is exist, otherwise creates it.
     * @param fullPath Complete path to the directory
     */
    private static void ensureDirectory(String fullPath)throws IOException{
        // A null path, an empty path or the root counts as already present and is not checked.
        if (fullPath == null || fullPath.length() == 0 || fullPath.equals("/")){
            return;
        }
        File file = new File(fullPath);
        if (!file.exists()){
            // The result of mkdirs is ignored and existence is checked again instead, so a
            // directory made by someone else at the same time still counts as success.
            file.mkdirs();
            if (!file.exists()){
                throw new IOException("Unable to create directory " + file.getAbsolutePath());
            }
        }
    }
    /**
     * Silently delete file. Don't throw exception if there is ocurred something
     * Print StackTrace.
     *
     * @param file File to delete. Should point to file
     */
    public static void deleteFileQuietly(File file) {
        // A missing path or a directory is skipped silently.
        if (file.exists() && file.isFile()) {
            try {
                if (!file.delete()) {
                    // The retry uses the canonical path, which resolves ".", ".." and symbolic
                    // links. A failure here is only printed.
                    if (!file.getCanonicalFile().delete()) {
                        throw new Exception("Failed to delete file "  + file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursively delete whole directory with subdirectories and files.
     *
     * @param directory directory to delete
     * @return <code>true</code> if directory successfully deleted, otherwise
     * returns <code>false</code>
     */
    public static boolean deleteRecursively(File directory) {
        // Failures on children are ignored. The final delete then returns false for a directory
        // that is not empty. For a plain file, listFiles returns null and the file itself is
        // deleted.
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null && files.length != 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                    } else {
                        deleteFileQuietly(file);
                    }
                }
            }
        }
        return directory.delete();
    }

    /**
     * Uses the default charset and closes the stream. Lines are joined with '\n', so "\r\n" is
     * normalised and a trailing newline is dropped. A null stream gives an empty builder.
     */
    public static StringBuilder readToString(InputStream is) throws IOException{
        StringBuilder jsonBuilder = new StringBuilder();
        if (is != null){
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader bufReader = new BufferedReader(reader);
            try {
                String line;
                while ((line = bufReader.readLine()) != null) {
                    if (jsonBuilder.length() > 0){
                        jsonBuilder.append('\n');
                    }
                    jsonBuilder.append(line);
                }
            } finally {
                bufReader.close();
                reader.close();
            }
        }
        return jsonBuilder;
    }

    public static void unzipFile(File zipFile, File destinDir)throws IOException {
        // A missing or zero-length archive is skipped without error.
        if (zipFile.exists() && zipFile.length()>0){
            FileUtils.unzipEntries(zipFile.getAbsolutePath(), destinDir.getAbsolutePath(), null);
        }
    }

    private static void unzipToDirectory(String zipName, String directory)throws IOException{
        unzipEntries(zipName, directory, null);
    }

    /**
     * Extract a list of entries from the zip file to the corresponding directory.
     *
     * @param zipName path to the archive to extract.
     * @param directory destination directory.
     * @param entryList list of entries to extract from the archive. If
     *        <code>null</code> is specified than the entire archive will be
     *        extracted.
     */
    public static void unzipEntries(String zipName, String directory, final List<String> entryList) throws IOException {
        Enumeration<? extends ZipEntry> zipFileEnum = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        InputStream is = null;
        FileOutputStream fos = null;
        byte[] byteBuffer = new byte[5120];
        File filePath = null;
        int bytesRead;
        ZipEntry entry = null;
        String entryName;
        List<String> zipsToUnzip = new ArrayList<String>();
        File zipFilePath = new File(zipName);
        File destPath = new File(directory);
        ensureDirectory(directory);
        String destCanonical = destPath.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/out2" from passing the prefix
        // check for "/data/out".
        String destPrefix = destCanonical.endsWith(File.separator) ? destCanonical : destCanonical + File.separator;
        final ZipFile zipFile = new ZipFile(zipFilePath, ZipFile.OPEN_READ);
        try {
            if (entryList != null) {
                final List<String> remainingEntries = new ArrayList<String>(entryList);

                // hasMoreElements drops requested names that are not in the archive from the front
                // of the list. This keeps nextElement from returning null while entries remain. A
                // name listed twice is extracted twice.
                zipFileEnum = new Enumeration<ZipEntry>() {
                    public boolean hasMoreElements() {
                        while (!remainingEntries.isEmpty()) {
                            String entryName = remainingEntries.get(0);
                            if (zipFile.getEntry(entryName) != null) {
                                return true;
                            } else {
                                remainingEntries.remove(0);
                            }
                        }
                        return false;
                    }
                    public ZipEntry nextElement() {
                        if (!remainingEntries.isEmpty()) {
                            try {
                                String entryName = remainingEntries.get(0);
                                return zipFile.getEntry(entryName);
                            } finally {
                                remainingEntries.remove(0);
                            }
                        } else {
                            return null;
                        }
                    }
                };
            } else {
                zipFileEnum = zipFile.entries();
            }

            while (zipFileEnum.hasMoreElements()) {
                entry = zipFileEnum.nextElement();
                entryName = entry.getName();
                filePath = new File(destPath, entryName);
                String fileCanonical = filePath.getCanonicalPath();
                // Entries whose resolved path falls outside the destination, for example through
                // "../", are skipped.
                if (!fileCanonical.equals(destCanonical) && !fileCanonical.startsWith(destPrefix)) {
                    continue;
                }
                // A nested archive is unpacked only after this archive is closed. It goes into a
                // folder named after it without ".zip" ("a/b.zip" goes to "a/b/"), recursively,
                // and the .zip file stays on disk.
                if (entryName.endsWith(".zip")){
                    zipsToUnzip.add(filePath.getAbsolutePath());
                }
                if (entry.isDirectory()) {
                    ensureDirectory(filePath.getAbsolutePath());
                } else {
                    ensureDirectory(filePath.getParentFile().getAbsolutePath());
                }

                if (!entry.isDirectory()) {
                    try {
                        is = zipFile.getInputStream(entry);
                        bis = new BufferedInputStream(is);
                        fos = new FileOutputStream(filePath);
                        bos = new BufferedOutputStream(fos, 5 * KILOBYTE);
                        while ((bytesRead = bis.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                            bos.write(byteBuffer, 0, bytesRead);
                        }
                        bos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Rethrowing stops the remaining entries; files already written stay in
                        // place.
                        throw e;
                    } finally {
                        closeQuietly(bis);
                        closeQuietly(is);
                        closeQuietly(bos);
                        closeQuietly(fos);
                    }
                }
            }
        } finally {
            zipFile.close();
        }

        for (String pathToUnzip: zipsToUnzip){
            String folderName = pathToUnzip.substring(0, pathToUnzip.lastIndexOf(".zip"));
            unzipToDirectory(pathToUnzip, folderName);
        }
    }
    /**
     * The number of bytes in a kilobyte.
     */
    public static final int KILOBYTE = 1024;

    /**
     * Copies a file to a new location preserving the file date. This method
     * copies the contents of the specified source file to the specified
     * destination file. If the destination file exists, then this method
     * will overwrite it.
     * <p>
     * Note: This method tries to preserve the file's last modified date/times
     * using {@link File#setLastModified(long)}, however it is not guaranteed
     * that those operations will succeed. If the modification operation fails,
     * no indication is provided.
     *
     * @param srcFile an existing file to copy, must not be {@code null}
     * @param destFile the new file, must not be {@code null}
     *
     * @throws NullPointerException if source or destination is {@code null}
     * @throws IOException if the destination is a directory, an IO error occurs
     * during copying or the contents were not fully copied
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }

        FileChannel input = null;
        FileChannel output = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            input = fis.getChannel();
            output = fos.getChannel();
            long size = input.size();
            long pos = 0;
            long count = 0;
            while (pos < size) {
                // Copies in chunks of at most 30 MB, so a 70 MB file moves as 30, 30 and 10 MB.
                // The position advances by the bytes actually transferred.
                count = size - pos > (30L * MEGABYTE) ? (30L * MEGABYTE) : size - pos;
                pos += output.transferFrom(input, pos, count);
            }
        } finally {
            closeQuietly(output);
            closeQuietly(fos);
            closeQuietly(input);
            closeQuietly(fis);
        }

        // On a length mismatch the partial destination is removed. The result of setLastModified
        // is ignored.
        if (srcFile.length() != destFile.length()) {
            destFile.delete();
            throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
        }
        destFile.setLastModified(srcFile.lastModified());
    }
    /**
     * Save string to file. If file already exists method override it.
     *
     * @param data string to save in file
     * @param file output file
     */
    public static void writeStringToFile(String data, File file) {
        FileWriter output = null;
        try {
            // Uses the default charset and overwrites any existing file.
            output = new FileWriter(file);
            output.write(data);
            output.flush();
        } catch (IOException e) {
            throw new RuntimeException("Unable to save data to " + file, e);
        } finally {
            closeQuietly(output);
        }
    }

    public static String crc32Hex(String data){
        Checksum checkSum = new CRC32();
        // Uses the default charset. The hex output has no leading zeros, so it is 1 to 8
        // characters long; 0x0000abcd gives "abcd".
        byte bytes[] = data.getBytes();
        checkSum.update(bytes, 0, bytes.length);
        return Long.toHexString(checkSum.getValue());
    }
    /**
     * Formats the specified file size, given in bytes.
     *
     * @param val the size to format
     * @return the formatted file size
     */
    public static String formatFileSize(long val) {
        float      size = 0;
        String     unit = SIZE_UNITS[0];
        StringBuilder sb;

        if (val != 0) {
            // The search runs from the largest unit down and takes the first power not above val.
            // For example, 1536 gives "1.5 KB", 500 gives "500 B" and 0 gives "0 B". Negative
            // values match no unit and print "0 B", and anything from 1024 TB upward stays in T.
            for (int i = SIZE_UNITS.length - 1; i >= 0; i--) {
                long d = (long)Math.pow(1024.0d, i);
                if (val >= d) {
                    size = (float)(1.0d * val / d);
                    unit = FileUtils.SIZE_UNITS[i];
                    break;
                }
            }
        }
        sb = new StringBuilder(3);
        sb.append(SIZE_FORMAT.format(size));
        sb.append(" ");
        if (!unit.equals(SIZE_UNITS[0])) {
            sb.append(unit);
        }
        sb.append("B");
        return sb.toString();
    }

    public static void addZipEntry(ZipOutputStream zos, String pathInZip, InputStream fis) {
        ZipEntry ze;
        byte[] buf = new byte[10240];
        int cnt;
        ze = null;
        try {
            try {
                // The entry is opened only on the first non-empty read, so an empty stream adds
                // nothing to the archive. Errors are printed and swallowed, and the caller owns
                // both streams.
                while ((cnt = fis.read(buf)) > 0) {
                    if (ze == null) {
                        ze = new ZipEntry(pathInZip);
                        zos.putNextEntry(ze);
                    }
                    zos.write(buf, 0, cnt);
                }
            } finally {
                if (ze != null)
                    zos.closeEntry();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * The number of bytes in a megabyte.
     */
    public static final long MEGABYTE = 1024L * KILOBYTE;

}
