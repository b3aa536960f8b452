/*
 * Stand-in for Play services' OneoffTask (com.google.android.gms.gcm, served by Google's own
 * repository only): a task run once by GcmNetworkManager. Only its service, tag and network need
 * are kept; it runs as soon as that need is met.
 */
package com.google.android.gms.gcm;

public class OneoffTask {
    final Class<? extends GcmTaskService> service;
    final String tag;
    final int requiredNetwork;

    private OneoffTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        requiredNetwork = builder.requiredNetwork;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private int requiredNetwork;

        /** 0 NETWORK_STATE_CONNECTED, 1 NETWORK_STATE_UNMETERED, 2 NETWORK_STATE_ANY. */
        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
