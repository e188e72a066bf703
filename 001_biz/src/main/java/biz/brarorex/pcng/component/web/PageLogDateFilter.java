/*
 * Works out the default earliest date for filtering page logs from a configured number of days,
 * counting back from now, or returns null when that setting turns the default off.
 */
package biz.brarorex.pcng.component.web;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageLogDateFilter {
    private final ConfigManager configManager;

    @Autowired
    public PageLogDateFilter(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Nullable
    public Date getDefaultFilterMinDate() {
        final int days = configManager.getInteger("display.default-log-days-to-display");
        // A zero or negative setting means no lower bound, so callers get null.
        if(days <= 0) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // For example, days = 7 run on the 10th gives the 3rd at the current time of day, before
        // truncateTime is applied.
        cal.add(Calendar.DATE, -days);
        return DateTimeUtils.truncateTime(cal.getTime());
    }

}
