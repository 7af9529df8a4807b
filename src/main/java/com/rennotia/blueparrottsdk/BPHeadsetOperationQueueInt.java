/*
 * Holds pending BLE operations in first-in, first-out order. Producers enqueue through the
 * addOperation overloads, each of which wraps its arguments in a BLEOperation, and a consumer
 * drains them with poll. The backing queue is lock-free, so adding and polling may happen on
 * different threads.
 */
package com.rennotia.blueparrottsdk;

import java.util.concurrent.ConcurrentLinkedQueue;

class BPHeadsetOperationQueueInt {

    /**
     * poll returns null on an empty queue instead of blocking. With concurrent adds, isEmpty may
     * already be out of date when the caller acts on it.
     */
    private ConcurrentLinkedQueue<BLEOperation> operations;

    public BPHeadsetOperationQueueInt() {
        operations = new ConcurrentLinkedQueue<>();
    }

    public void addOperation(final int operationType) {
        operations.add(new BLEOperation(operationType));
    }

    public void addOperation(final int operationType, final String serviceUuid, final String characteristicUuid) {
        operations.add(new BLEOperation(operationType, serviceUuid, characteristicUuid));
    }

    /**
     * A null value is stored as is, and then getIntValue throws on unboxing.
     */
    public void addOperation(final int operationType, final String serviceUuid, final String characteristicUuid, final Integer value) {
        operations.add(new BLEOperation(operationType, serviceUuid, characteristicUuid, value));
    }

    public void addOperation(final int operationType, final String serviceUuid, final String characteristicUuid, final String value) {
        operations.add(new BLEOperation(operationType, serviceUuid, characteristicUuid, value));
    }

    /**
     * Discards every operation still pending. An operation already returned by poll is not
     * affected.
     */
    public void clear() {
        operations.clear();
    }

    public boolean isEmpty() {
        return operations.isEmpty();
    }

    /**
     * Removes and returns the oldest operation, or null when none is left.
     */
    public BLEOperation poll() {
        return operations.poll();
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its queue. Each constructor
     * sets at most one of stringValue and intValue and leaves the other null.
     */
    protected class BLEOperation {
        private int operationType;
        private String serviceUuid;
        private String characteristicUuid;
        private String stringValue;
        private Integer intValue;

        BLEOperation(final int type) {
            operationType = type;
            serviceUuid = null;
            characteristicUuid = null;
            stringValue = null;
            intValue = null;
        }

        BLEOperation(final int type, final String serviceUuid, final String characteristicUuid) {
            operationType = type;
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.stringValue = null;
            this.intValue = null;
        }

        BLEOperation(final int type, final String serviceUuid, final String characteristicUuid, final Integer value) {
            operationType = type;
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.stringValue = null;
            this.intValue = value;
        }

        BLEOperation(final int type, final String serviceUuid, final String characteristicUuid, final String value) {
            operationType = type;
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.stringValue = value;
            this.intValue = null;
        }

        public String getCharacteristicUuid() {
            return characteristicUuid;
        }

        /**
         * Unboxes intValue, so it is valid only for operations built with a non-null Integer
         * value. Otherwise it throws NullPointerException.
         */
        public int getIntValue() {
            return intValue;
        }

        public int getOperationType() {
            return operationType;
        }

        public String getServiceUuid() {
            return serviceUuid;
        }

        public String getStringValue() {
            return stringValue;
        }
    }
}
