/*
 * Runs after the query timeout and publishes the current best result if none has been published
 * yet.
 */
package com.netease.npnssdk.client;

class TimeoutTask implements Runnable {
    final ServiceVersionQuery owner;

    TimeoutTask(ServiceVersionQuery q) {
        owner = q;
    }

    @Override
    public void run() {

        if(!owner.resultPublished) {
            Logger.logVerbose(ServiceVersionQuery.tag, "query version timeout, publish result!");
            owner.publishResult();
        }
    }
}
