package com.lorvedex.bestlagureligiopick;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: uri -> entry (cached file path, state, playback position, pinned), at most
 * {@code capacity} entries; the least recently used one is dropped first and its file deleted.
 * Needs no Context: the files live in the app's directory on external storage.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleted(String key, String path, boolean deleted);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  private static final int FILE_VERSION = 1;

  /** Told of every change; the service takes it as the "unsaved changes" signal. */
  AudioCacheController.CacheStatusListener statusListener;
  /** Told when the file of a dropped entry has been deleted. */
  DeleteListener deleteListener;

  private final LinkedHashMap<String, Entry> entries;
  private final List<Map.Entry<String, Entry>> evicted = new ArrayList<>();

  private static final class Entry {
    String path = "";
    boolean pinned;
    CacheItem.CacheState state = CacheItem.CacheState.NONE;
    int position;

    Entry copy() {
      Entry e = new Entry();
      e.path = this.path;
      e.pinned = this.pinned;
      e.state = this.state;
      e.position = this.position;
      return e;
    }
  }

  public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
    this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
        if (size() > capacity) {
          evicted.add(eldest);
          return true;
        }
        return false;
      }
    };
  }

  public synchronized boolean contains(String key) {
    return key != null && this.entries.containsKey(key);
  }

  public synchronized CacheItem getItem(String key) {
    Entry e = key != null ? this.entries.get(key) : null;
    return e != null ? new CacheItem(e.path, e.pinned, e.state) : CacheItem.empty();
  }

  /** The entry's file is downloaded and kept. */
  public synchronized boolean isCached(String key) {
    Entry e = key != null ? this.entries.get(key) : null;
    return e != null && e.pinned;
  }

  /** The cached file path of a key; a path (as in CacheItem.fileName) is returned as it is. */
  public synchronized String getPath(String keyOrPath) {
    if (keyOrPath == null) {
      return "";
    }
    Entry e = this.entries.get(keyOrPath);
    if (e != null) {
      return e.path;
    }
    return new File(keyOrPath).isAbsolute() ? keyOrPath : "";
  }

  public void setPath(String key, String path) {
    CacheItem.CacheState state;
    synchronized (this) {
      Entry e = obtain(key);
      e.path = path != null ? path : "";
      state = e.state;
    }
    changed(key, state);
  }

  /** A new file path in the cache directory for the uri. */
  public String createPath(String key) {
    String name = key;
    int end = name.indexOf('?');
    if (end >= 0) {
      name = name.substring(0, end);
    }
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
  }

  /** The key whose cached file is at path, or "". */
  public synchronized String getUri(String path) {
    if (path != null && path.length() > 0) {
      for (Map.Entry<String, Entry> e : this.entries.entrySet()) {
        if (path.equals(e.getValue().path)) {
          return e.getKey();
        }
      }
    }
    return "";
  }

  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.lorvedex.bestlagureligiopick/files/audio_cache").getPath();
  }

  public synchronized CacheItem.CacheState getStatus(String key) {
    Entry e = key != null ? this.entries.get(key) : null;
    return e != null ? e.state : CacheItem.CacheState.NONE;
  }

  public void setStatus(String key, CacheItem.CacheState state) {
    synchronized (this) {
      obtain(key).state = state;
    }
    changed(key, state);
  }

  public void setStatusAt(String key, int position, CacheItem.CacheState state) {
    synchronized (this) {
      Entry e = obtain(key);
      e.position = position;
      e.state = state;
    }
    changed(key, state);
  }

  public void setDownloaded(String key, boolean downloaded) {
    CacheItem.CacheState state;
    synchronized (this) {
      Entry e = obtain(key);
      e.pinned = downloaded;
      state = e.state;
    }
    changed(key, state);
  }

  /** Stores the playback position (ms) of the entry. */
  public void setPriority(String key, int position) {
    CacheItem.CacheState state;
    synchronized (this) {
      Entry e = obtain(key);
      e.position = position;
      state = e.state;
    }
    changed(key, state);
  }

  /** Adds the entries of other to this map; where both hold a key, other's entry wins. */
  public void mergeFrom(AudioCacheMap other) {
    LinkedHashMap<String, Entry> copies = new LinkedHashMap<>();
    synchronized (other) {
      for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
        copies.put(e.getKey(), e.getValue().copy());
      }
    }
    synchronized (this) {
      this.entries.putAll(copies);
    }
    for (Map.Entry<String, Entry> e : copies.entrySet()) {
      changed(e.getKey(), e.getValue().state);
    }
  }

  /** Writes the index, least recently used entry first. */
  synchronized void writeTo(OutputStream stream) throws IOException {
    DataOutputStream out = new DataOutputStream(stream);
    out.writeInt(FILE_VERSION);
    out.writeInt(this.entries.size());
    for (Map.Entry<String, Entry> e : this.entries.entrySet()) {
      Entry entry = e.getValue();
      out.writeUTF(e.getKey());
      out.writeUTF(entry.path);
      out.writeBoolean(entry.pinned);
      out.writeUTF(entry.state.name());
      out.writeInt(entry.position);
    }
    out.flush();
  }

  /** Reads an index written by writeTo into this map. */
  synchronized void readFrom(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    int version = in.readInt();
    if (version != FILE_VERSION) {
      throw new IOException("Unknown audio cache file version " + version);
    }
    for (int count = in.readInt(); count > 0; count--) {
      String key = in.readUTF();
      Entry entry = new Entry();
      entry.path = in.readUTF();
      entry.pinned = in.readBoolean();
      try {
        entry.state = CacheItem.CacheState.valueOf(in.readUTF());
      } catch (IllegalArgumentException e) {
        throw new IOException(e);
      }
      entry.position = in.readInt();
      this.entries.put(key, entry);
    }
  }

  private Entry obtain(String key) {
    Entry e = this.entries.get(key);
    if (e == null) {
      e = new Entry();
      this.entries.put(key, e);
    }
    return e;
  }

  /** Tells the status listener of a change, after deleting the files of entries dropped for room. */
  private void changed(String key, CacheItem.CacheState state) {
    List<Map.Entry<String, Entry>> dropped;
    synchronized (this) {
      dropped = new ArrayList<>(this.evicted);
      this.evicted.clear();
    }
    for (Map.Entry<String, Entry> e : dropped) {
      File file = new File(e.getValue().path);
      if (e.getValue().path.length() > 0 && file.exists()) {
        boolean deleted = file.delete();
        if (this.deleteListener != null) {
          this.deleteListener.onDeleted(e.getKey(), e.getValue().path, deleted);
        }
      }
    }
    if (this.statusListener != null) {
      this.statusListener.onStatusChanged(key, state);
    }
  }
}
