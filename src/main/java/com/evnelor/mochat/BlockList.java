/*
 * Keeps the blocked user names and a sync time, mirrored in an app-private text file named after
 * the service's client name. The constructor loads that file. Changes go through the service first
 * and touch the in-memory names only when the service returns true. The async methods hand the
 * same work to task classes on a thread pool, and those tasks also rewrite the file. The blocking
 * methods leave saving to the caller. Display text and the saved file both use the same
 * case-insensitive order.
 */
package com.evnelor.mochat;

import android.content.Context;

import com.evnelor.app.MoApplication;
import com.evnelor.log.Logger;
import com.evnelor.mochat.core.MoTalkApi;
import com.evnelor.telnet.BackgroundTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 黑名單列表物件。
 */
public class BlockList {

    /**
     * Remote API used for every server change and for the client name in the file name.
     */
    MoTalkApi service;
    int syncTime;
    /**
     * Can hold the same name twice, since loading appends every non-comment line and addBlocked
     * does not check isBlocked first.
     */
    ArrayList<String> blockedUsers;

    public int getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(int syncTime) {
        this.syncTime = syncTime;
    }

    public String[] toSortedArray() {
        String[] list = blockedUsers.toArray(new String[0]);
        // Sorts a new array, so the stored order is unchanged; for example "bob", "Alice" comes
        // out as "Alice", "bob".
        Arrays.sort(list, new CaseInsensitiveComparator(BlockList.this));
        return list;
    }

    public String toText() {
        StringBuilder builder = new StringBuilder();
        for (String name : toSortedArray()) {
            builder.append(name + "\n");
        }
        // trim drops the last newline, so an empty list gives an empty string.
        return builder.toString().trim();
    }

    public void setBlockedUsers(List<String> users) {
        this.blockedUsers = new ArrayList<String>(users);
    }

    private String fileName() {
        return "motalk_blocklist_1_" + service.getClientName();
    }

    public BlockList(MoTalkApi s) {
        service = s;
        syncTime = 0;
        blockedUsers = new ArrayList<String>();
        // A missing file leaves the list empty and syncTime 0; on a read error, names read before
        // it are kept.
        loadFromFile(this.fileName());
    }

    public boolean isBlocked(String userName) {
        // Exact, case-sensitive match, unlike the sort order.
        return blockedUsers.contains(userName);
    }

    public void addBlockedAsync(String userName, Runnable callback) {
        new AddBlockTask(BlockList.this, userName, callback).executeOnExecutor(
                BackgroundTask.THREAD_POOL_EXECUTOR);
    }

    public void addBlocked(String userName) {
        // Calls the service on the calling thread and does not save; BlocklistSyncTask saves once
        // after all its changes.
        if (service.blockUser(BlockList.this, userName))
            blockedUsers.add(userName);
    }

    public void removeBlockedAsync(String userName, Runnable callback) {
        new RemoveBlockTask(BlockList.this, userName, callback).executeOnExecutor(
                BackgroundTask.THREAD_POOL_EXECUTOR);
    }

    public void removeBlocked(String userName) {
        // Removes only the first matching entry, once the server has.
        if (service.unblockUser(BlockList.this, userName))
            blockedUsers.remove(userName);
    }

    public void saveAsync(Runnable callback) {
        new SaveBlockListTask(BlockList.this, callback).executeOnExecutor(
            BackgroundTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the names and the sync time from the app file of that name.
     */
    private boolean loadFromFile(String fileName) {
        boolean succeed;
        try
        {
            succeed = true;
            Logger.debug("TalkBlockList", "Init blacklist from file " + fileName);
            FileInputStream fis = MoApplication.getInstance().getApplicationContext().openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines starting with # carry key:value settings. Only "#sync:<number>" is read;
                // other keys, and lines that do not split into exactly two parts, are skipped.
                if (line.startsWith("#")) {
                    String[] pairs = line.substring(1).split(":");
                    if (pairs.length == 2) {
                        String key = pairs[0];
                        String value = pairs[1];
                        if (key.equals("sync")) {
                            // A non-numeric value throws, which ends loading with false.
                            syncTime = Integer.valueOf(value);
                        }
                    }
                } else {
                    // A blank line is added as an empty name.
                    blockedUsers.add(line.trim());
                }
            }
            Logger.debug("TalkBlockList", "Sync:" + syncTime);
            reader.close();
        } catch (Exception e) {
            succeed = false;
        }
        return succeed;
    }

    /**
     * synchronized so saves from different tasks do not write the same file at once. The file is
     * rewritten whole: the sync line first, then the names in sorted order.
     */
    public synchronized void saveToFile()
    {
        try
        {
            Logger.debug("TalkBlockList", "Save block list to storage...");
            FileOutputStream fos = MoApplication.getInstance().getApplicationContext().openFileOutput(this.fileName(), Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            BufferedWriter writer = new BufferedWriter(osw);
            writer.write("#sync:" + this.syncTime + "\n");
            for (String user : this.toSortedArray()) {
                writer.write(user + "\n");
            }
            writer.close();
        } catch (Exception ex) {
            Logger.error("TalkBlockList", ex.toString());
        }
    }
}
