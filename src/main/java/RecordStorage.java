/*
 * Stores single integers in MIDP record stores, each as a four-byte big-endian record written with
 * DataOutputStream. Each call opens the named store, creating it if needed, and closes it before
 * returning, so no store handle is kept between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {
	private RecordStorage() {
	}

	/**
	 * Returns the int held in the given record. If decoding throws an IOException, for example on
	 * a record shorter than four bytes, the value stays 0.
	 */
	public static int readRecordInt(String recordStoreName, int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		int value = 0;
		byte[] data = null;
		RecordStore recordStorage = RecordStore.openRecordStore(recordStoreName,
				true);
		try {
			data = recordStorage.getRecord(recordId);
		} catch (InvalidRecordIDException e) {
			// A missing record is created as four zero bytes, with whatever id addRecord assigns,
			// and 0 is returned.
			data = new byte[] { 0,0,0,0 };
			recordStorage.addRecord(data, 0, data.length);
			recordStorage.closeRecordStore();
			return 0;
		}
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			value = dis.readInt();
			dis.close();
			bais.close();
		} catch (IOException ex) {
			// ignore
		}
		recordStorage.closeRecordStore();
		return value;
	}

	/**
	 * setRecord replaces an existing record only, so a recordId that has never been added leads to
	 * InvalidRecordIDException.
	 */
	public static void writeRecordInt(String recordStoreName, int recordId,
			int recordValue) throws IOException, RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreFullException,
			RecordStoreException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] data = null;
		RecordStore rs = null;
		rs = RecordStore.openRecordStore(recordStoreName, true);
		dos.writeInt(recordValue);
		// The bytes are taken from the buffer after writeInt, giving exactly four bytes per value.
		data = baos.toByteArray();
		dos.close();
		baos.close();
		rs.setRecord(recordId, data, 0, data.length);
		rs.closeRecordStore();
	}
}
