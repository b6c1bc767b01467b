/*
 * Stand-in for the phone's SMS (a device the emulator has not): MicroEmulator's Connector opens an
 * sms:// address with the class org.microemu.cldc.sms.Connection, and this one comes ahead of the
 * empty one in microemu-jsr-120 (whose open gives null) on the class path. It has the members
 * SmsSender calls: open takes the number, newMessage("text") gives a text message, and send writes
 * "SMS to <number>: <text>" to the emulator's output in place of the network.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	private String number;

	public javax.microedition.io.Connection open(String name) {
		number = name.substring("sms://".length());
		return this;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) {
		System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
	}

	public void close() {
	}

	// the interface's other members, which the program does not call
	public Message newMessage(String type, String address) {
		return null;
	}

	public int numberOfSegments(Message message) {
		return 0;
	}

	public Message receive() {
		return null;
	}

	public void setMessageListener(MessageListener listener) {
	}

	static final class Text implements TextMessage {
		private String text;

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		// the interface's other members, which the program does not call
		public String getAddress() {
			return null;
		}

		public void setAddress(String address) {
		}

		public Date getTimestamp() {
			return null;
		}
	}
}
