/*
 * Keeps cache items in a HashMap keyed by source URI and serves both as the live store and as the
 * value passed between services. Getters go through getCacheItem and never add entries; setters go
 * through itemFor and create them. Only status changes reach the listener. writeTo and readFrom
 * define one byte layout that writeToParcel, CREATOR and the loader and saver services all share,
 * so any change to one must be made to the other.
 */
package galdadex.aghanicartoon.spactoon;

import android.os.BadParcelableException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by source URI. A setter on an unknown URI creates its item; a getter on one
 * answers as CacheItem.empty() does. The same byte form travels in a Parcel and in a cache file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

  /**
   * Shared empty map; AudioCacheService swaps it out before writing to it.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  private final Map<String, CacheItem> items = new HashMap<>();
  /**
   * Not serialized, so a map built by readFrom or CREATOR starts with no listener.
   */
  private CacheListener listener;

  @Override
  public boolean isDownloaded(String fromUri) {
    return getCacheItem(fromUri).downloaded;
  }

  @Override
  public String getSourceUrl(String fromUri) {
    return getCacheItem(fromUri).sourceUrl;
  }

  @Override
  public String getTargetPath(String fromUri) {
    return getCacheItem(fromUri).targetPath;
  }

  @Override
  public CacheStatus getStatus(String fromUri) {
    return getCacheItem(fromUri).status;
  }

  @Override
  public void setListener(CacheListener listener) {
    this.listener = listener;
  }

  /**
   * A new file in the cache folder for every call, keeping the URI's file extension.
   */
  @Override
  public String generatePath(String fromUri) {
    String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
    // For a URI ending in song.mp3 the name is a random UUID plus .mp3, so two calls for the same
    // URI give different files. Neither the file nor the folder is created here.
    String name = UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    return new File(getCacheDirectory(), name).getPath();
  }

  @Override
  public void setTargetPath(String fromUri, String filePath) {
    itemFor(fromUri).targetPath = filePath;
  }

  @Override
  public void setDownloaded(String fromUri, boolean downloaded) {
    itemFor(fromUri).downloaded = downloaded;
  }

  @Override
  public void setStatus(String fromUri, CacheStatus status) {
    // The status is stored before the listener runs, so a listener that reads the map back sees
    // the new value.
    itemFor(fromUri).status = status;
    if (listener != null)
      listener.onStatusChanged(fromUri, status);
  }

  @Override
  public void setPriority(String fromUri, int priority) {
    itemFor(fromUri).priority = priority;
  }

  @Override
  public void setPriorityAndStatus(String fromUri, int priority, CacheStatus status) {
    // Priority is set first, so the listener that setStatus fires already sees the new priority.
    setPriority(fromUri, priority);
    setStatus(fromUri, status);
  }

  @Override
  public boolean hasItem(String fromUri) {
    return items.containsKey(fromUri);
  }

  /**
   * The app's own external folder, which needs no storage permission.
   */
  @Override
  public String getCacheDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/galdadex.aghanicartoon.spactoon/cache").getPath();
  }

  @Override
  public CacheItem getCacheItem(String fromUri) {
    CacheItem item = items.get(fromUri);
    // An unknown URI gets a fresh item that is never put in the map, so changes to it are lost. A
    // known URI gets the stored item itself, and writing its fields directly skips the listener.
    return item != null ? item : CacheItem.empty();
  }

  private CacheItem itemFor(String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = new CacheItem();
      // A new item's sourceUrl starts as the key; readFrom then overwrites it with the stored
      // value.
      item.sourceUrl = fromUri;
      items.put(fromUri, item);
    }
    return item;
  }

  final void writeTo(OutputStream stream) throws IOException {
    DataOutputStream out = new DataOutputStream(stream);
    // Layout: an int count, then for each entry the key, sourceUrl and targetPath as modified
    // UTF-8, the downloaded flag, the status name and the priority. Entries follow HashMap order,
    // which readFrom does not depend on.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.sourceUrl);
      out.writeUTF(item.targetPath);
      out.writeBoolean(item.downloaded);
      out.writeUTF(item.status.name());
      out.writeInt(item.priority);
    }
    out.flush();
  }

  /**
   * Throws IOException, or IllegalArgumentException for an unknown status, on data that writeTo
   * did not write.
   */
  static AudioCacheMap readFrom(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    AudioCacheMap map = new AudioCacheMap();
    // A count of zero or less gives an empty map. A repeated key lands in the same item, so its
    // last record wins.
    for (int count = in.readInt(); count > 0; count--) {
      CacheItem item = map.itemFor(in.readUTF());
      item.sourceUrl = in.readUTF();
      item.targetPath = in.readUTF();
      item.downloaded = in.readBoolean();
      item.status = CacheStatus.valueOf(in.readUTF());
      item.priority = in.readInt();
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      // writeUTF throws an IOException for a string over 65535 encoded bytes; here that surfaces
      // as BadParcelableException.
      writeTo(bytes);
    } catch (IOException e) {
      throw new BadParcelableException(e);
    }
    dest.writeByteArray(bytes.toByteArray());
  }

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      try {
        return readFrom(new ByteArrayInputStream(in.createByteArray()));
      } catch (IOException e) {
        throw new BadParcelableException(e);
      }
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
