/*
 * Carries an array of UserLibZipFile through SWT drag and drop or a clipboard as bytes.
 * javaToNative writes a count followed by each file's absolute path, and nativeToJava reads that
 * same sequence back to build new objects, so the two methods must keep one format. A single
 * shared instance, registered under one type name, is what sources, targets and clipboards pass as
 * the Transfer.
 */
package de.selvovex.builduserlibs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Carries dragged <code>UserLibZipFile</code>s as the paths of their files; the drop side gets new
 * <code>UserLibZipFile</code> objects built from those paths, while the dragged ones stay with
 * their user lib until the drag source removes them.
 */
public class UserLibZipFileTransfer extends ByteArrayTransfer {
	private final static Logger logger = Logger.getLogger(UserLibZipFileTransfer.class);

	private static final String TYPE_NAME = "de.selvovex.builduserlibs.UserLibZipFile";
	/**
	 * registerType runs once at class load, and the id it returns pairs with TYPE_NAME in
	 * getTypeIds and getTypeNames.
	 */
	private static final int TYPE_ID = registerType(TYPE_NAME);
	private static UserLibZipFileTransfer m_instance = new UserLibZipFileTransfer();

	public static UserLibZipFileTransfer getInstance() {
		return m_instance;
	}

	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	protected void javaToNative(Object object, TransferData transferData) {
		UserLibZipFile[] zipFiles = (UserLibZipFile[]) object;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(zipFiles.length);
			for (int i = 0; i < zipFiles.length; i++) {
				// writeUTF allows at most 65535 encoded bytes per path; a longer path throws an
				// IOException, which ends here with nothing handed on.
				out.writeUTF(zipFiles[i].getFile().getAbsolutePath());
			}
			out.close();
		} catch (IOException e) {
			logger.error("Can't write the dragged zip files", e);
			// Returning skips super.javaToNative, so a failed write sets no data for this
			// transfer.
			return;
		}
		super.javaToNative(bytes.toByteArray(), transferData);
	}

	protected Object nativeToJava(TransferData transferData) {
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		if (bytes == null) {
			return null;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			// The count read first sizes the array; a payload cut short throws EOFException, an
			// IOException, so the drop gets null.
			UserLibZipFile[] zipFiles = new UserLibZipFile[in.readInt()];
			for (int i = 0; i < zipFiles.length; i++) {
				zipFiles[i] = new UserLibZipFile(new File(in.readUTF()));
			}
			return zipFiles;
		} catch (IOException e) {
			logger.error("Can't read the dropped zip files", e);
			return null;
		}
	}
}
