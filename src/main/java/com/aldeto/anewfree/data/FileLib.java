/*
 * Copies a scenario zip archive, either from a given file or from a raw resource, into a fresh
 * folder under the app's files directory and unpacks it there. Both public methods first delete
 * the same scenarioFolder, so each call replaces whatever the previous call left. The copy goes to
 * zip.zip inside that folder, and unpackZip then writes each entry next to it. preparTestFile
 * keeps the archive and returns null when unpacking reports failure. prepareFiles deletes the
 * archive after unpacking and returns the folder.
 */
package com.aldeto.anewfree.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileLib {
    public static File preparTestFile(Context context, File file) throws IOException {
        File filesDir = context.getFilesDir();
        Log.i("init", "filesDir : " + filesDir.getAbsolutePath());
        // Both methods use this same fixed path, so preparing a test file and preparing a resource
        // overwrite each other's output.
        File scenarioFolder = new File(filesDir.getAbsoluteFile() + "/scenarioFolder");

        if(scenarioFolder.exists()) {
            // A directory is deleted only once empty, so its files go first.
            for (File old : scenarioFolder.listFiles()) old.delete();
            scenarioFolder.delete();
        }
        scenarioFolder.mkdirs();

        File ziped = new File(scenarioFolder.getAbsoluteFile() + "/zip.zip");
        ziped.delete();

        if(!ziped.exists()) {
            ziped.createNewFile();
        }
        // Copy errors are printed below and thrown on, so no partial archive is unpacked.
        DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
        try {
            FileOutputStream fos = new FileOutputStream(ziped);

            // Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            byte[] buffer = new byte[1024];
            int len;
            try {
                while ((len = dataInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw  new IOException();
            } finally {
                // Both streams are closed whether or not the copy finished.
                dataInputStream.close();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Can not open temp dir");
            throw e;
        }

        // A failed unpack gives null, so callers must check the result before using the folder.
        if(unpackZip(scenarioFolder, ziped.getAbsolutePath())) {
            return scenarioFolder;
        }
        return null;
    }

    public static File prepareFiles(Context context, int id) throws IOException {
        File filesDir = context.getFilesDir();
        Log.i("init", "filesDir : " + filesDir.getAbsolutePath());
        File scenarioFolder = new File(filesDir.getAbsoluteFile() + "/scenarioFolder");

        if(scenarioFolder.exists()) {
            // A directory is deleted only once empty, so its files go first.
            for (File old : scenarioFolder.listFiles()) old.delete();
            scenarioFolder.delete();
        }
        scenarioFolder.mkdirs();

        File ziped = new File(scenarioFolder.getAbsoluteFile() + "/zip.zip");

        if(!ziped.exists()) {
            ziped.createNewFile();
        }

        // An id that is not a raw resource makes openRawResource throw Resources.NotFoundException
        // before anything is copied.
        InputStream dataInputStream= context.getResources().openRawResource(id);
        try {
            FileOutputStream fos = new FileOutputStream(ziped);

            byte[] buffer = new byte[1024];
            int len;
            try {
                while ((len = dataInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                dataInputStream.close();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Can not open temp dir");
            throw e;
        }
        unpackZip(scenarioFolder, ziped.getAbsolutePath());
        // Once the archive is deleted, the folder holds only the unpacked entries.
        ziped.delete();
        return scenarioFolder;
    }

    /**
     * Writes every entry of the archive under directory in archive order and returns true once all
     * are written. Any exception is printed and turned into false, and entries written before the
     * failure stay on disk.
     */
    private static boolean unpackZip(File directory, String zipPath) {

        InputStream zfile;
        try {
            zfile = new FileInputStream(zipPath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zfile));
            ZipEntry ze;
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                // zapis do souboru
                String filename = ze.getName();
                System.out.println("unziping : " + filename);

                File outFile = new File(directory, filename);
                // An entry named "../x" resolves to the parent of directory, so its canonical path
                // lacks this prefix; the throw is caught below and unpackZip returns false.
                String basePath = directory.getCanonicalPath() + File.separator;
                if (!outFile.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Zip entry outside target directory: " + filename);
                }
                // A folder entry only makes the folder; a file gets its parent folders first.
                if (ze.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                // Entries can arrive without separate folder entries, so the parent folders are
                // made here.
                outFile.getParentFile().mkdirs();

                FileOutputStream fout = new FileOutputStream(outFile);

                // cteni zipu a zapis
                while ((count = zis.read(buffer)) != -1)
                    fout.write(buffer, 0, count);

                fout.close();
                // Moves the stream past the current entry so the next getNextEntry starts cleanly.
                zis.closeEntry();
            }
            zis.close();
            return true;

        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
