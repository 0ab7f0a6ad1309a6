/*
 * A filename filter that accepts only ".har" files whose last-modified time is at or after the
 * given date.
 */
package com.solnotia.browserbot;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

class NetExportFilenameFilter implements FilenameFilter {
    private Date minDate;
    
    public NetExportFilenameFilter(Date minDate) {
        this.minDate = minDate;
    }

    public boolean accept(File dir, String name) {
        if (name.endsWith(".har")) {
            File f = new File(dir, name);
            Date d = new Date(f.lastModified());
            // !before makes the bound inclusive.
            return !d.before(minDate);
        }
        return false;
    }
}
