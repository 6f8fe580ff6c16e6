package com.elvonia.cron;

/**
 * One row of the "cron" table: the job id (cron_id), the url it fetches and its frequency.
 * getId and getCronId return the same value.
 */
public class CronJob {
    private final String url;
    private final int frequency;
    private final String cronId;

    public CronJob(String url, int frequency, String cronId) {
        this.url = url;
        this.frequency = frequency;
        this.cronId = cronId;
    }

    public String getUrl() {
        return url;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getCronId() {
        return cronId;
    }

    public String getId() {
        return cronId;
    }
}
