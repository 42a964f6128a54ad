package com.welrovex.chaos.host;

import com.welrovex.chaos.os.VirtualDirs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The virtual space's persistent data block: one byte block and the OEM-unlock flag, kept in
 * VirtualDirs.getPersistentFile() so they outlive the processes. flush wipes the block.
 */
public class PersistentStorageService extends ICPersistentStorage.PersistentStorageStub {
    private static PersistentStorageService instance;
    private byte[] data = new byte[0];
    private boolean enabled;

    public static synchronized PersistentStorageService getInstance() {
        if (instance == null) {
            instance = new PersistentStorageService();
        }
        return instance;
    }

    private PersistentStorageService() {
        File file = VirtualDirs.getPersistentFile();
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                enabled = in.readBoolean();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                data = bytes;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void save() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(VirtualDirs.getPersistentFile()))) {
            out.writeBoolean(enabled);
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean isEnabled() {
        return enabled;
    }

    @Override
    public synchronized byte[] readData() {
        return data.clone();
    }

    @Override
    public synchronized int getSize() {
        return data.length;
    }

    @Override
    public synchronized void setPersistent(boolean persistent) {
        enabled = persistent;
        save();
    }

    @Override
    public synchronized long getTimestamp() {
        return VirtualDirs.getPersistentFile().lastModified();
    }

    @Override
    public synchronized void flush() {
        data = new byte[0];
        save();
    }

    @Override
    public synchronized int write(byte[] bytes) {
        data = bytes != null ? bytes.clone() : new byte[0];
        save();
        return data.length;
    }
}
