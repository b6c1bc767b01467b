package app.browser;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
	private String address;
	private String message;
	public static String text;

	public SmsSender(String address, String message) {
		final StringBuffer sb = new StringBuffer();
		if (address != null) {
			for (int i = 0; i < address.length(); ++i) {
				if (Character.isDigit(address.charAt(i)) || address.charAt(i) == '+' && i == 0) {
					sb.append(address.charAt(i));
				}
			}
		}
		this.address = Config.concat("sms://", sb.toString());
		this.message = message;
	}

	/**
	 * Sends message to address on a thread of its own.
	 */
	public static void send(String message, String address) {
		Config.startThread(new SmsSender(address, message));
	}

	public final void run() {
		MessageConnection messageConnection = null;
		try {
			messageConnection = (MessageConnection)Connector.open(this.address);
			TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
			textMessage.setPayloadText(this.message);
			messageConnection.send(textMessage);
			Registry.showAlert("SMS", Config.text(71));
		}
		catch (final Throwable t) {
			Registry.showAlert("SMS", Config.text(55));
		}
		finally {
			Config.close(messageConnection);
		}
	}
}
