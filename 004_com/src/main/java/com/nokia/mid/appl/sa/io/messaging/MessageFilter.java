package com.nokia.mid.appl.sa.io.messaging;

/**
 * What a message list or subscription asks for: message type, status, address and, when
 * dateIncluded, the dates from startDate to endDate.
 */
public class MessageFilter {

    private final String type;
    private final String status;
    private final String address;
    private final long startDate;
    private final long endDate;
    private final boolean dateIncluded;

    public MessageFilter(String type, String status, String address, long startDate, long endDate,
            boolean dateIncluded) {
        this.type = type;
        this.status = status;
        this.address = address;
        this.startDate = startDate;
        this.endDate = endDate;
        this.dateIncluded = dateIncluded;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public boolean isDateIncluded() {
        return dateIncluded;
    }
}
