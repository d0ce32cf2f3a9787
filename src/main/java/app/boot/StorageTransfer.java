/*
 * Moves a storage folder with a progress dialog and reports a result code. The constructor shows a
 * non-modal ProgressDialog with this object as both its task and its cancel listener. transfer()
 * counts the files and clears the target. It copies the tree with one shared buffer, raising
 * progress as files finish, and on success records the target in the settings and deletes the
 * source. Cancelling and copy failures leave the copy as an exception whose message is a result
 * code; the partial target is then removed. progress and cancelled are volatile because the dialog
 * reads and sets them while the copy runs.
 */
package app.boot;

import java.io.File;

import javax.swing.Icon;

import app.util.FileIO;
import app.util.SwingUtil;
import base.util.i18n.Messages;
import base.ui.progress.CancelListener;
import base.ui.progress.ProgressDialog;
import base.ui.progress.ProgressTask;
import base.ui.splash.Splash;
import app.gui.Icons;
import app.gui.PopupOwner;

/**
 * This class calculates the number of files to be copied,
 * shows a progress dialog and copies them.
 * After that it reports the result of the transfer.
 */
public class StorageTransfer implements ProgressTask, CancelListener {
    /**
     * Kernel.checkStorageMove compares transfer()'s return value with these three codes.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCELLED = 1;
    public static final int RESULT_FAILED = 2;
    private File sourceDir;
    private File targetDir;
    private PopupOwner gui;
    private ProgressDialog dialog;
    private int totalFiles;
    private int copiedFiles;
    private volatile int progress = 0;
    private volatile boolean cancelled = false;

    /**
     * Creates a transfer from the source path to the target path and shows its progress dialog.
     */
    public StorageTransfer(File sourceDir, File targetDir, PopupOwner gui) {
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
        this.gui = gui;
        dialog = new ProgressDialog(gui.getOwnerWindow(), this, this);
        SwingUtil.centerWindow(dialog);
        // The splash is closed so that it does not sit over the progress dialog.
        Splash.getInstance().close();
        // Non-modal, so showing it does not block the constructor, and transfer() can be called
        // right after.
        dialog.setModal(false);
        dialog.setVisible(true);
    }

    private void countFiles(File file) {
        // list() returns null for a path that is not a readable directory; such a path then counts
        // as empty.
        String children[] = file.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File child = new File(file, children[i]);
                if (child.isDirectory()) {
                    countFiles(child);
                } else {
                    // Only non-directory entries are counted, which matches copyTree raising
                    // copiedFiles once per copied file.
                    totalFiles++;
                }
            }
        }
    }

    private void deleteTree(File file) {
        String children[] = file.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File child = new File(file, children[i]);
                if (child.isDirectory()) {
                    deleteTree(child);
                } else {
                    child.delete();
                }
            }
        }
        // Children are removed before the folder itself, because a non-empty directory cannot be
        // deleted.
        file.delete();
    }

    private void copyTree(File srcPath, File dstPath, byte buffer[]) throws Exception {
        // Cancellation is checked once per directory entered, so a cancel takes effect at the next
        // directory, not in the middle of one.
        if (cancelled) {
            throw new Exception(Integer.toString(RESULT_CANCELLED));
        }
        // Creates the destination folder even if the source is empty or unreadable.
        dstPath.mkdirs();
        String children[] = srcPath.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File srcChild = new File(srcPath, children[i]);
                File dstChild = new File(dstPath, children[i]);
                if (srcChild.isDirectory()) {
                    copyTree(srcChild, dstChild, buffer);
                } else {
                    if (!FileIO.copyFile(srcChild, dstChild, buffer)) {
                        // The result code travels as the exception message, for example "2";
                        // transfer() parses it back.
                        throw new Exception(Integer.toString(RESULT_FAILED));
                    }
                    copiedFiles++;
                    updateProgress();
                }
            }
        }
    }

    private void updateProgress() {
        if (totalFiles > 0) {
            // Example: with 7 files, after 3 are copied, 300 / 7 = 42 percent. The percentage only
            // grows, and with zero files it stays 0 until transfer() sets 100.
            int percent = (copiedFiles * 100) / totalFiles;
            if (percent > progress) {
                progress = percent;
            }
        }
    }

    public int transfer() {
        totalFiles = copiedFiles = 0;
        countFiles(sourceDir);
        // The target is cleared first, so files from an earlier attempt cannot mix with the new
        // copy.
        deleteTree(targetDir);
        // One 1 MiB buffer (1024 * 1024 bytes) is reused for every file copy.
        byte buffer[] = new byte[1024 * 1024];
        try {
            copyTree(sourceDir, targetDir, buffer);
        } catch (Exception x) {
            // A partial copy is removed, and the source is left untouched.
            deleteTree(targetDir);
            dialog.dispose();
            int result = RESULT_CANCELLED;
            try {
                // A message that is not an integer, such as one from an exception inside FileIO,
                // keeps the default RESULT_CANCELLED.
                result = Integer.parseInt(x.getMessage());
            } catch (Exception y) {
            }
            return result;
        }
        // Stores the target's absolute path; Kernel.checkStorageMove then overwrites it with the
        // new location it asked for.
        Kernel.getInstance().getSettings().setString("kernel.storage.location", targetDir.getAbsolutePath());
        Kernel.getInstance().getSettings().setString("kernel.storage.new_location", "");
        // The source is deleted only after the settings point at the copy.
        deleteTree(sourceDir);
        // Setting 100 makes isDone true even when there were no files to count.
        progress = 100;
        dialog.dispose();
        return RESULT_SUCCESS;
    }

    public String getLabel() {
        return Messages.getInstance().getText("storage_transfer.label");
    }

    public String getTitle() {
        return Messages.getInstance().getText("storage_transfer.title");
    }

    public int getProgress() {
        return progress;
    }

    public boolean isDone() {
        // Can turn true before transfer() returns, since updateProgress reaches 100 once the last
        // counted file is copied.
        return progress >= 100;
    }

    public Icon getIcon() {
        return Icons.getInstance().getIcon("cancel", 24);
    }

    public String getCancelText() {
        return Messages.getInstance().getText("koffeeware.cancel");
    }

    public String getRemainingText() {
        return Messages.getInstance().getText("time.remaining") + ":";
    }

    public boolean isCancellable() {
        return true;
    }

    public boolean isIndeterminate() {
        return false;
    }

    public void cancel() {
        // Only sets the flag; copyTree notices it when it next enters a directory.
        cancelled = true;
    }
}
