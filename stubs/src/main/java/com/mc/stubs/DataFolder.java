package com.mc.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in's data folder: users.txt and devices.txt (one record a line, fields split by blanks,
 * the last field taking the rest of the line; # starts a comment), and the folders the roles read
 * (projects/, schedules, pages/ ...).
 */
public class DataFolder {

	/** A user: name, password and the name of the user's customer */
	public static class User {
		public final int id;
		public final String name;
		public final String password;
		public final String customer;

		User(int id, String[] fields) {
			this.id = id;
			name = fields[0];
			password = fields[1];
			customer = fields[2];
		}
	}

	/** A phone: MCD, name, device type, screen size, and its capabilities ("NAME=value;...") */
	public static class Phone {
		public final int mcd;
		public final String name;
		public final String type;
		public final int width;
		public final int height;
		public final String capabilities;

		Phone(String[] fields) {
			mcd = Integer.parseInt(fields[0]);
			name = fields[1];
			type = fields[2];
			width = Integer.parseInt(fields[3]);
			height = Integer.parseInt(fields[4]);
			capabilities = fields[5];
		}
	}

	private final File folder;
	private final List<User> users = new ArrayList<User>();
	private final List<Phone> phones = new ArrayList<Phone>();

	public DataFolder(File folder) throws IOException {
		this.folder = folder;
		for (String[] fields : read("users.txt", 3))
			users.add(new User(users.size() + 1, fields));
		for (String[] fields : read("devices.txt", 6))
			phones.add(new Phone(fields));
	}

	/**
	 * @return the records of a file of the folder, none if it is missing
	 */
	public List<String[]> read(String fileName, int fieldCount) throws IOException {
		File file = new File(folder, fileName);
		List<String[]> records = new ArrayList<String[]>();
		if (!file.isFile())
			return records;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\s+", fieldCount);
			if (fields.length < fieldCount)
				throw new IOException(fileName + ": too few fields in \"" + line + "\"");
			records.add(fields);
		}
		return records;
	}

	public File getFolder() {
		return folder;
	}

	public List<User> getUsers() {
		return Collections.unmodifiableList(users);
	}

	public User findUser(String name) {
		for (User user : users) {
			if (user.name.equals(name))
				return user;
		}
		return null;
	}

	public List<Phone> getPhones() {
		return Collections.unmodifiableList(phones);
	}

	public Phone findPhone(int mcd) {
		for (Phone phone : phones) {
			if (phone.mcd == mcd)
				return phone;
		}
		return null;
	}
}
