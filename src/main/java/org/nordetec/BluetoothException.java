/*
 * Checked exception thrown when the Bluetooth address cannot be read.
 */
package org.nordetec;

final class BluetoothException extends Exception {

    BluetoothException(MainMidlet midlet) {
        super();
    }

}
