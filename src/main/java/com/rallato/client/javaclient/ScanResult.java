/*
 * Parses a scan reply in which element 0 is the cursor and the rest are members; a cursor of 0
 * means the scan is finished.
 */
package com.rallato.client.javaclient;

public class ScanResult {
    private final long cursor;
    private final String[] data;

    public ScanResult(String[] arg){
        // {"17","a","b"} gives cursor 17 and members {a,b}. Null or empty input gives cursor 0
        // with no members, so isFinished is true. A non-numeric first element throws
        // NumberFormatException.
        if(arg != null && arg.length > 0) {
            this.cursor = Long.parseLong(arg[0]);
            if(arg.length > 1){
                this.data = new String[arg.length - 1];
                System.arraycopy(arg, 1, this.data, 0, this.data.length);
            } else {
                this.data = new String[0];
            }
        } else {
            this.cursor = 0;
            this.data = new String[0];
        }
    }

    public boolean isFinished(){
        return this.cursor == 0L;
    }

    public long getCursor(){
        return this.cursor;
    }

    public String[] getMembers(){
        return this.data;
    }
}
