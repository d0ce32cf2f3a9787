package app.album;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import app.album.store.Group;
import app.album.store.StoreSaver;
import app.album.store.UserStore;
import app.store.DatabaseSet;
import app.util.VectorUtil;

/**
 * The first-run export of the album library at the storage location: the selected local accounts
 * are opened, then a background thread writes the photos of each of their albums as image files to
 * <export folder>/<account>/<album>/. Trashed photos are written only when asked to.
 */
public class AlbumExporter implements Runnable {
    private static AlbumExporter instance;

    private DatabaseSet store;
    private File exportRoot;
    private Vector selectedUsers = new Vector();
    private Hashtable managers = new Hashtable();
    private boolean exportTrashed = false;
    private Thread worker;
    private volatile boolean halted, finished, cancelled;
    private volatile String login = "";
    private volatile String statusText = "";
    private volatile int percent;
    private volatile long bytesTotal, bytesDone;
    private long startTime, endTime;

    /** Returns the one exporter. */
    public static synchronized AlbumExporter getInstance() {
        if (instance == null) {
            instance = new AlbumExporter();
        }
        return instance;
    }

    private AlbumExporter() {
        store = new DatabaseSet(new File(StoreSaver.storageDir, "data"));
        exportRoot = new File(System.getProperty("user.home"), "Exported albums");
    }

    /** The folder of record files at the storage location. */
    public DatabaseSet getStore() {
        return store;
    }

    /** The login names of the local accounts, sorted. */
    public Enumeration getPendingUsers() {
        Vector names = new Vector();
        for (Enumeration e = UserStore.getInstance().getGroups(); e.hasMoreElements();) {
            VectorUtil.insert(((Group) e.nextElement()).getName(), names);
        }
        return names.elements();
    }

    public synchronized void setUserSelected(String user, boolean selected) {
        selectedUsers.removeElement(user);
        if (selected) {
            selectedUsers.addElement(user);
        }
    }

    public synchronized Enumeration getSelectedUsers() {
        return ((Vector) selectedUsers.clone()).elements();
    }

    public File getExportRoot() {
        return exportRoot;
    }

    public void setExportRoot(File exportRoot) {
        this.exportRoot = exportRoot;
    }

    /** Whether trashed photos are exported too. */
    public void setExportTrashed(boolean exportTrashed) {
        this.exportTrashed = exportTrashed;
    }

    /**
     * Opens the account with the password (null tries an empty one) and loads its albums; false
     * when the password does not open it.
     */
    public boolean login(String user, char[] password) {
        UserSession session = new AsyncResult(store).openSession(user, (password == null) ? new char[0] : password);
        if (session == null) {
            return false;
        }
        managers.put(user, new AlbumManager(session));
        return true;
    }

    /** True when the export folder's disk has less free space than the opened accounts' photos need. */
    public boolean isLowSpace() {
        long needed = 0;
        for (Enumeration e = getSelectedUsers(); e.hasMoreElements();) {
            AlbumManager manager = (AlbumManager) managers.get(e.nextElement());
            needed += (manager == null) ? 0 : manager.getTotalSize();
        }
        File dir = exportRoot.getAbsoluteFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && dir.getUsableSpace() < needed;
    }

    /** Starts the export in the background; later calls do nothing. */
    public synchronized void start() {
        if (worker == null) {
            startTime = System.currentTimeMillis();
            worker = new Thread(this, "album export");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Exports the photos of every selected account that was opened. */
    public void run() {
        Vector work = new Vector();
        long total = 0;
        for (Enumeration u = getSelectedUsers(); u.hasMoreElements();) {
            String user = (String) u.nextElement();
            AlbumManager manager = (AlbumManager) managers.get(user);
            for (Enumeration a = (manager == null) ? new Vector().elements() : manager.getAlbums(); a.hasMoreElements();) {
                Album album = (Album) a.nextElement();
                Vector photos = new Vector();
                for (int i = 0; i < album.getPhotoCount(); i++) {
                    photos.addElement(album.getPhoto(i));
                }
                for (int i = 0; exportTrashed && i < album.getTrashedCount(); i++) {
                    photos.addElement(album.getTrashedPhoto(i));
                }
                for (int i = 0; i < photos.size(); i++) {
                    total += ((Photo) photos.elementAt(i)).getImageSize();
                }
                work.addElement(new Object[] {user, album, photos});
            }
        }
        bytesTotal = total;
        for (int w = 0; w < work.size() && !halted; w++) {
            Object[] job = (Object[]) work.elementAt(w);
            Album album = (Album) job[1];
            Vector photos = (Vector) job[2];
            login = (String) job[0];
            File dir = new File(new File(exportRoot, fileName(login)), fileName(album.toString()));
            dir.mkdirs();
            for (int i = 0; i < photos.size() && !halted; i++) {
                Photo photo = (Photo) photos.elementAt(i);
                statusText = album.toString() + ": " + photo.getName();
                percent = i * 100 / photos.size();
                save(photo, dir);
                bytesDone += photo.getImageSize();
            }
            percent = 100;
        }
        endTime = System.currentTimeMillis();
        finished = true;
    }

    /** Writes the photo's image as <name>.<suffix of its format>, numbered when the name is taken. */
    private void save(Photo photo, File dir) {
        String name = fileName(photo.getName().length() > 0 ? photo.getName() : photo.getUid());
        File tmp = new File(dir, name + ".part");
        if (!photo.saveImage(tmp)) {
            tmp.delete();
            return;
        }
        String suffix = "img";
        try (ImageInputStream in = ImageIO.createImageInputStream(tmp)) {
            Iterator readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                suffix = ((ImageReader) readers.next()).getOriginatingProvider().getFileSuffixes()[0];
            }
        } catch (Exception x) {
        }
        File file = new File(dir, name + "." + suffix);
        for (int n = 2; file.exists(); n++) {
            file = new File(dir, name + " (" + n + ")." + suffix);
        }
        tmp.renameTo(file);
    }

    /** The text with the characters file systems refuse replaced by '_'. */
    private static String fileName(String text) {
        String name = text.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        return (name.length() == 0 || name.startsWith(".")) ? "_" + name : name;
    }

    /** Overall progress, 0 to 100, by bytes written. */
    public int getTotalPercent() {
        return (bytesTotal <= 0) ? (finished ? 100 : 0) : (int) (bytesDone * 100 / bytesTotal);
    }

    /** The account being exported. */
    public String getLogin() {
        return login;
    }

    /** Progress within the album being exported, 0 to 100. */
    public int getPercent() {
        return percent;
    }

    /** The album and photo being exported. */
    public String getStatusText() {
        return statusText;
    }

    /** The estimated remaining time in milliseconds; negative while it is not known yet. */
    public long getRemainingTime() {
        if (finished) {
            return 0;
        }
        long done = bytesDone;
        return (done <= 0) ? -1 : getElapsedTime() * (bytesTotal - done) / done;
    }

    /** The elapsed time of the export in milliseconds. */
    public long getElapsedTime() {
        if (startTime == 0) {
            return 0;
        }
        return (finished ? endTime : System.currentTimeMillis()) - startTime;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Stops the export after the photo being written. */
    public void halt() {
        halted = true;
    }

    /** Ends the wizard; Kernel goes on once this is set. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
