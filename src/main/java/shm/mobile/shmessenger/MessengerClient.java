package shm.mobile.shmessenger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import unnamed.AppController;
import unnamed.BaseItem;
import unnamed.LocaleStrings;
import unnamed.ScreenManager;
import unnamed.SocketTransport;
import unnamed.Transfer;
import unnamed.Transport;
import unnamed.UploadConnection;

public final class MessengerClient extends BaseItem implements Services
{
	private String errorText;
	private int state;
	private static final String emptyCredentialsError = LocaleStrings.get("srvErrEmptyCredentials");
	
	private String relayHost, sessionToken;
	
	private Transport transport;
	
	private Hashtable openConnections = new Hashtable(); // Transfer -> Connection
	
	private int type;
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private DataOutputStream dataOut = new DataOutputStream(buffer);
	
	public MessengerClient(int connType)
	{
		type = connType;
		
		switch(connType)
		{
			case 0: case 2:
				transport = new SocketTransport();
				break;
			
			case 1:
				transport = new UploadConnection();
				break;
		}

		state = 0;
	}
	
	// notify all waiting threads
	private void wakeWaiters()
	{
		synchronized(this)
		{
			notifyAll();
		}
	}
	
	private void awaitResponse()
	{
		synchronized(this)
		{
			try
			{
				wait();
			}
			catch(Exception e)
			{
				// ignore
			}
		}
	}
	
	/* Encodes a string as UTF-8 without the
	** two-byte length prefix written by writeUTF
	**/
	private byte[] encodeUtf8(String s)
	{
		byte[] ret = null;

		try
		{
			synchronized(buffer)
			{
				dataOut.writeUTF(s);
				byte[] d = buffer.toByteArray();
				ret = new byte[d.length - 2];
				System.arraycopy(d, 2, ret, 0, ret.length);
				buffer.reset();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return ret;
	}
	
	/* Decodes UTF-8 text of the given length that
	** starts after the two header bytes of a packet
	**/
	private static String decodeUtf8(byte[] b, int pos, int len)
	{
		try
		{
			return new String(b, 2, len, "UTF-8");
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private static int indexOfNull(byte[] b, int pos)
	{
		for(int i = pos; i < b.length; i++)
		{
			if(b[i] == '\u0000')
			{
				return i;
			}
		}

		return -1;
	}
	
	// Splits a string with \0
	private static String[] splitFields(byte[] b, int count)
	{
		// every field ends with a \0, so there cannot be more fields than bytes
		if(count < 0 || count > b.length)
		{
			throw new IllegalArgumentException("Invalid field count: " + count);
		}
		
		String[] ret = new String[count];
		
		int strStart = 2;
		for(int i = 0; i < count; i++)
		{
			int nullPos = indexOfNull(b, strStart);
			try
			{
				ret[i] = new String(b, strStart, nullPos - strStart, "UTF-8");
			}
			catch(Exception e)
			{
				// ignore
			}
			strStart = nullPos + 1;
		}
		
		return ret;
	}
	
	// called when a packet is received; byte 0 is the packet type, byte 1 the account id
	public final void handlePacket(byte[] resp, int len)
	{
		int packetType = resp[0] & 0xFF;
		int accountId = resp[1] & 0xFF;
		
		switch(packetType)
		{
			// Error reply to a request
			case 0:
				if(len > 2)
				{
					errorText = decodeUtf8(resp, 2, len - 2);
				}
				
				wakeWaiters();
				break;
			
			case 2:
			{
				String[] fields = splitFields(resp, 2);
				// the second field is the number of three-field entries that follow
				Main.addContacts(accountId, fields[0], splitFields(resp, Integer.parseInt(fields[1]) * 3 + 2));
				break;
			}
			
			// Receive incoming message
			case 3:
			{
				String[] fields = splitFields(resp, 2);
				Main.instance.onMessage
				(
					accountId,
					fields[0], fields[1],
					-1
				);
				break;
			}
			
			// Receive incoming message with its time
			case 4:
			{
				String[] fields = splitFields(resp, 3);
				Main.instance.onMessage
				(
					accountId,
					fields[0], fields[2],
					Long.parseLong(fields[1])
				);
				break;
			}
			
			// Receive incoming buzz
			case 6:
				Main.instance.onBuzz(accountId, decodeUtf8(resp, 2, len - 2));
				break;
			
			case 7:
			{
				String[] fields = splitFields(resp, 2);
				Main.setStatus
				(
					accountId, fields[0],
					fields[1]
				);
				break;
			}
				
			case 9:
				if(Main.findAccount(accountId).active)
				{
					String[] fields = splitFields(resp, 2);
					
					String userId = fields[0];
					int presence = Integer.parseInt(fields[1]);
					Main.instance.onPresenceChanged(accountId, userId, presence);
				}
				break;
			
			case 10:
			{
				String[] fields = splitFields(resp, 3);
				Main.onAddRequest(accountId, fields[0], fields[2], fields[1]);
				break;
			}
			
			case 11:
				int status = resp[2] & 0xFF;

				// '0' means success
				if(status - '0' == 0)
				{
					String[] data = splitFields(resp, 4);

					Main.addContact
					(
						accountId, data[1], data[2],
						data[3].charAt(0) - '0' // convert status
					); 
				}
				else
				{
					String[] fields = splitFields(resp, 2);
		
					Main.onAddRejected(accountId, fields[1]);
				}
				break;
			
			case 13:
			{
				String[] fields = splitFields(resp, 2);
				Main.removeContact(accountId, fields[0], fields[1]);
				break;
			}
			
			// Avatar: contact name, \0, image data
			case 14:
			{
				try
				{
					int sep = indexOfNull(resp, 2);
					Image avatar = Image.createImage(resp, sep + 1, len - (sep + 1));
					Main.setAvatar
					(
						accountId, decodeUtf8(resp, 2, sep - 2),
						avatar
					);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
			}
				
			case 16:
				Main.refreshAvatar(accountId, decodeUtf8(resp, 2, len - 2));
				break;
			
			case 31:
			{
				Main.onSignedOut(accountId);
				break;
			}
			
			case 48:
			case 49:
			case 50:
			case 51:
				break;

			case 63:
				transport.sendRaw(63, 0xFF, resp, 2, len - 2);
				break;
				
			// Reply from the authentication server
			case 242:
			{
				// a trailing zero byte means success: session token and relay host follow
				if(resp[len - 1] == '\000')
				{					
					String[] fields = splitFields(resp, 2);
					errorText = null;
					state = 2;
					sessionToken = fields[0];
					relayHost = fields[1];
				}
				// Server gave an error
				else
				{
					errorText = decodeUtf8(resp, 2, len - 2);
					state = 2;
				}				
				
				wakeWaiters();
				break;
			}
			
			// Reply from the relay server
			case 244:
			{
				if(len > 2)
				{
					errorText = decodeUtf8(resp, 2, len - 2);
				}
				
				// Indicate that we are in the main loop
				state = errorText == null ? 4 : 0;
				
				// Break from awaitResponse()
				wakeWaiters();
				break;
			}
			
			// Connection closed by the server
			case 245:
				state = 0;
				Main.instance.disconnectWithReason(decodeUtf8(resp, 2, len - 2));
				break;
			
			// Info text from the server
			case 254:
				Main.showAlert(decodeUtf8(resp, 2, len - 2));
				break;

			default:
				break;
		}
	}
	
	// called when the connection is lost
	public final void onDisconnected()
	{
		// Reject authentication while logging in
		if(state == 1 || state == 3)
		{
			errorText = LocaleStrings.get("mainDisconnectedErr");
			wakeWaiters();
		}
		
		// Disconnect while in the main loop
		else if(state == 4)
		{
			Main.instance.disconnectWithReason(LocaleStrings.get("mainDisconnectedErr"));
		}
		
		state = 0;
	}
	
	public synchronized final String login(String user, String pass)
	{
		if(user.length() == 0 || pass.length() == 0)
		{
			return emptyCredentialsError;
		}

		state = 1;
		errorText = null;
		
		try
		{
			int port = ((type == 2) ? 443 : 6652);
			int proxyPort = 0;
			
			try
			{
				proxyPort = Integer.parseInt(Main.settings.get("proxyPort").toString());
			}
			catch(Exception e)
			{
				// ignore
			}
			
			ScreenManager.showNotification(LocaleStrings.get("msgConnecting"));
			
			transport.connect("auth.messaging.example", port, this,
			(String)Main.settings.get("proxyHost"), proxyPort);
			
			ScreenManager.showNotification(AppController.authenticatingMsg);
			transport.send(240, 0, encodeUtf8(Main.deviceInfo));
			
			transport.send(241, 0, encodeUtf8(Main.versionInfo+"/KT="+"GENERIC"));
			
			transport.sendEncrypted(242, 0, encodeUtf8(user + '\000' + pass + '\000'));
			
			awaitResponse();
			transport.disconnect();
			
			// The authentication server didn't report an error
			if(errorText == null)
			{
				state = 3;
				transport.connect(relayHost, port, this,
				(String) Main.settings.get("proxyHost"), proxyPort);
				transport.sendEncrypted(244, 0, encodeUtf8(sessionToken));
				
				awaitResponse();
			}
		}
		catch(Exception e)
		{
			state = 0;
			errorText = LocaleStrings.get("msgConnectionFailed");
			
			// The exception text replaces the localized message
			errorText = e.toString();
			
			e.printStackTrace();
		}
		
		return errorText;
	}
	
	// synchronized like login: a reply handled before awaitResponse waits must not be lost
	public synchronized final String signIn(int id, String userId, String password, boolean invisible)
	{
		errorText = null;
		if(invisible)
		transport.sendEncrypted(1, id, encodeUtf8(userId + '\000' + password + '\000'));
		else
		transport.sendEncrypted(0, id, encodeUtf8(userId + '\000' + password + '\000'));
		
		awaitResponse();
		return errorText;
	}
	
	public final void signOut(int id)
	{
		if(transport != null)
		{
			transport.send(31, id, null);
		}
	}
	
	public final void close()
	{
		if(transport != null)
		{
			// tell the server when in the main loop
			if(state == 4)
			{
				transport.send(255, 0, null);
			}
			transport.disconnect();
		}
		
		state = 0;
	}
	
	public final void sendText(int id, String user, String msgBody)
	{
		transport.send(3, id, encodeUtf8(user+'\000'+msgBody+'\000'));
	}
	
	public final void sendBuzz(int id, String user)
	{
		transport.send(6, id, encodeUtf8(user));
	}
	
	public final void sendStatus(String status, boolean busy)
	{
		transport.send(8, 0, encodeUtf8(status + '\000' + (busy ? "1" : "0") +'\000'));
	}
	
	public final void sendDelete(int id, String contact)
	{
	transport.send(7, id, encodeUtf8(contact));
	}
	
	public final void sendAddRequest(int id, String userId, String group)
	{
		transport.send(10, id, encodeUtf8(userId+'\000'+group+'\000'));
	}
	
	// the group is sent before the message
	public final void sendToGroup(int id, String message, String group)
	{
		transport.send(5, id, encodeUtf8(group+'\000'+message+'\000'));
	}	
	
	public final void sendMessage(int id, String user, String msgBody)
	{
		transport.send(12, id, encodeUtf8(user+'\000'+msgBody+'\000'));		
	}
	
	public final void sendRemove(int id, String contact)
	{
		transport.send(13, id, encodeUtf8(contact));
	}
	
	public final void requestAvatar(int id, String user, int width, int height)
	{
		transport.send(14, id, encodeUtf8
		(
			user+'\000'+"png"+'\000'
			+width+'\000'+height+'\000'
		));
	}
	
	public final void sendSubscribe(String contact)
	{
        transport.send(15, 0, encodeUtf8(contact));
	}
	
	public final void sendAddAnswer(int id, String userId, int answer)
	{
		transport.send(11, id, encodeUtf8(userId+'\000'+answer+'\000'));
	}

	public final void sendAck(int id, String message)
	{
		transport.send(17, id, encodeUtf8(message));
	}

	public final void sendPresence(int id, String contact)
	{
		transport.send(18, id, encodeUtf8(contact));
	}
	
	public final void sendInvite(int id, String confId, String prompt)
	{
		transport.send(19, id, encodeUtf8(confId + '\000' + prompt + '\000'));
	}
	
	public final void sendGroupMessage(int id, String gid, String user, String msgBody)
	{
		transport.send(20, id, encodeUtf8(gid + '\000' + user + '\000' + msgBody + '\000'));
	}
	
	// transfers 'in' over a separate connection and returns the link from the reply
	public final String sendStream(Transfer transfer, String fileName, InputStream in, int fileLength)
	{
		try
		{
			StreamConnection conn = transport.open();
			String link = null;
			byte[] encodedName = encodeUtf8(fileName);

			try
			{
				OutputStream out = conn.openOutputStream();
				transport.writeFrame(out, 244, 0, sessionToken.getBytes());
				transport.writeFrame(out, 32, 0, encodedName);
				openConnections.put(transfer, conn);

				int bytesTransferred = 0;
				byte[] buf = new byte[Math.max(1, fileLength / 0x08 > 0x4000 ?
						0x4000 : fileLength / 0x08)];

				int avail;
				while(bytesTransferred < fileLength)
				{
					avail = in.read(buf);
					if(avail < 0)
					{
						throw new IOException("File ended before its size");
					}
					Transport.writeFrame(out, 33, 0, buf, 0, avail);
					bytesTransferred += avail;
					transfer.setTransferred(transfer.getTransferred() + avail);
				}

				transport.writeFrame(out, 34, 0, encodedName);
				InputStream inStr = conn.openInputStream();

				while (true)
				{
					// Read response
					int n;
					byte[] reply = null;

					while(true)
					{
						byte enc = (byte)inStr.read();

						// Read length
						int sh1 = inStr.read();
						int sh2 = inStr.read();
						int sh3 = inStr.read();
						int sh4 = inStr.read();
						if((sh1 | sh2 | sh3 | sh4) < 0)
						{
							throw new IOException("Connection closed");
						}
						int frameLength = (sh1 << 24) +  (sh2 << 16) +  (sh3 << 8) +  sh4;
						if(frameLength < 0)
						{
							throw new IOException("Invalid frame length: " + frameLength);
						}

						if(enc == 0x00)
						{
							// grow the buffer as data arrives instead of trusting the announced length
							ByteArrayOutputStream frame = new ByteArrayOutputStream();
							byte[] chunk = new byte[Math.min(frameLength, 0x4000)];
							int received = 0;
							while (received < frameLength)
							{
								n = inStr.read(chunk, 0, Math.min(chunk.length, frameLength - received));
								if(n < 0)
								{
									throw new IOException("Connection closed");
								}
								frame.write(chunk, 0, n);
								received += n;
							}
							reply = frame.toByteArray();
						}
						else
						{
							inStr.skip(frameLength);
						}

						if (enc == 0)
						{
							break;
						}
					}

					// Process response
					switch (reply[0])
					{
						case 35: // Get link
							link = decodeUtf8(reply, 2, reply.length - 2);
							break;
					}

					if (reply[0] == 35)
					{
						break;
					}
				}

				return link;
			}
			finally
			{
				try
				{
					// Close connection
					conn.close();
				}
				catch(Exception ex)
				{
					// ignore
				}

				openConnections.remove(transfer);
			}
		}
		catch(Throwable err)
		{
			throw sneakyThrow(err);
		}
	}
	
	public final void cancelTransfer(Transfer t)
	{
		try
		{
			// closing the connection unblocks the transferring thread
			((Connection)openConnections.get(t)).close();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}
	
	public final int getState()
	{
		return state;
	}
	
	public final int getType()
	{
		return type;
	}
	
	// rethrows any exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
