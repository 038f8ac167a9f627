/*
 * Sends recorded audio on its own thread: it takes 320-byte frames from the session's 32-slot send
 * ring, encodes them with the codec fixed at construction, encrypts the payload for the ARIA
 * codecs, and sends each as a UDP packet. session.sendCount trails session.recordCount, which the
 * recording thread raises, and each sent frame increments sendCount. Close to the recorder it
 * paces packets 20 ms apart; ten or more frames behind, it sends bursts of four.
 */
package com.dortevo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class RtpAudioSend implements Runnable {

	private Session session;
	private volatile boolean isSending = true;
	private volatile boolean isPaused = true;
	private byte sndBuffer[] = new byte[200];
	private UdpSocket udpSocket;
	/**
	 * Ring slot of the frame being sent, taken as sendCount modulo 32.
	 */
	private int sendIndex;
	private IpAddress destIpAddress;
	private int destPort;
	private int audioCodec;

	public RtpAudioSend(Session session, UdpSocket sock, int audioCodec) {
		this.session = session;
		this.udpSocket = sock;
		this.audioCodec = audioCodec;
	}

	@Override
	public void run() {
		long cur = 0;
		while (isSending()) {
			if (isPaused()) {
				cur = 0;
				while (isPaused() && isSending()) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (!isSending()) break;

			if (session.sendCount < session.recordCount) {
				// For example, with recordCount 25, a sendCount of 16 takes this paced path, while
				// 15 or lower falls to the burst branch.
				if (session.sendCount > session.recordCount - 10) {
					sendIndex = (int) (session.sendCount % 32);
					boolean isCancel = false;
					// Waits while sendIndex equals the slot the recorder fills next; a pause or
					// stop ends the wait and skips the send.
					while (isSending() && sendIndex == session.recordIndex) {
						if (isSending() && !isPaused())	{
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else{
							isCancel = true;
							break;
						}
					}
					if(!isCancel)	{
						sendPackets();

						// keep a 20 ms pace between packets
						int sleep_val = 0;
						// The first packet after start or a pause sleeps a full 20 ms; later ones
						// sleep 20 minus the time since the previous packet, so 7 ms spent gives a
						// 13 ms sleep and 25 ms gives 0.
						if(cur == 0)		{
							sleep_val = 20;
						}else{
							int used_val = (int) (System.currentTimeMillis() - cur);
							sleep_val = 20 - used_val;
							if(sleep_val < 0)	{
								sleep_val = 0;
							}
						}
						cur = System.currentTimeMillis();
						try {
							Thread.sleep(sleep_val);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					// far behind the recorder: send a burst to catch up
					for (int i = 0; i < 4; i++) {
						sendIndex = (int) (session.sendCount % 32);
						sendPackets();
					}
				}
			}
		}
	}

	private void sendPackets() {
		UdpPacket udpPkt;
		switch (audioCodec) {
			case Session.CODEC_INFO_PCMU: //G.711
			case Session.CODEC_INFO_PCMA: //G.711
			case Session.CODEC_INFO_PCMU_ARIA: //G.711, ARIA encrypted
			case Session.CODEC_INFO_PCMA_ARIA: { //G.711, ARIA encrypted

				if ((audioCodec == Session.CODEC_INFO_PCMU) || (audioCodec == Session.CODEC_INFO_PCMU_ARIA)){
					// PCMU and PCMA use different mode arguments; the packet is then 172 bytes,
					// with the 160 payload bytes after a 12-byte header.
					G711.g711Encode(sndBuffer, session.rtpAudioSendBuffer[sendIndex], 320, 3, audioCodec);
				}else{
					G711.g711Encode(sndBuffer, session.rtpAudioSendBuffer[sendIndex], 320, 1, audioCodec);
				}

				if((audioCodec == Session.CODEC_INFO_PCMU_ARIA) || (audioCodec == Session.CODEC_INFO_PCMA_ARIA)){
					byte[] destBuffer = new byte[160];
					byte[] srcBuffer = new byte[160];
					System.arraycopy(sndBuffer, 12, destBuffer, 0, 160);
					Aria.encrypt(destBuffer, srcBuffer, 160);
					System.arraycopy(srcBuffer, 0, sndBuffer, 12, 160);
				}

				udpPkt = new UdpPacket(sndBuffer, 172, destIpAddress, destPort);
				break;
			}

			case Session.CODEC_INFO_G729: {
				G729.g729Encode(session.rtpAudioSendBuffer[sendIndex], 0, sndBuffer, audioCodec);
				udpPkt = new UdpPacket(sndBuffer, 32, destIpAddress, destPort);
				break;
			}

			case Session.CODEC_INFO_G729_ARIA: {
				G729.g729Encode(session.rtpAudioSendBuffer[sendIndex], 0, sndBuffer, audioCodec);
				byte[] destBuffer = new byte[32];
				byte[] srcBuffer = new byte[32];
				// The 20 payload bytes are zero-padded to 32 before encryption, so the packet
				// grows from 32 to 44 bytes.
				System.arraycopy(sndBuffer, 12, destBuffer, 0, 20);
				Aria.encrypt(destBuffer, srcBuffer, 32);
				System.arraycopy(srcBuffer, 0, sndBuffer, 12, 32);
				udpPkt = new UdpPacket(sndBuffer, 44, destIpAddress, destPort);
				break;
			}

			case Session.CODEC_INFO_SPEEX:
			case Session.CODEC_INFO_SPEEX_ARIA: {
				Speex.encode(session.rtpAudioSendBuffer[sendIndex], sndBuffer, audioCodec);
				if(audioCodec == Session.CODEC_INFO_SPEEX_ARIA){
					byte[] destBuffer = new byte[32];
					byte[] srcBuffer = new byte[32];
					System.arraycopy(sndBuffer, 12, destBuffer, 0, 20);
					Aria.encrypt(destBuffer, srcBuffer, 32);
					System.arraycopy(srcBuffer, 0, sndBuffer, 12, 32);
					udpPkt = new UdpPacket(sndBuffer, 44, destIpAddress, destPort);
				}else{
					udpPkt = new UdpPacket(sndBuffer, 32, destIpAddress, destPort);
				}
				break;
			}

			case Session.CODEC_INFO_ILBC:
			case Session.CODEC_INFO_ILBC_ARIA: {
				iLBC.encode(session.rtpAudioSendBuffer[sendIndex], sndBuffer, audioCodec);
				if(audioCodec == Session.CODEC_INFO_ILBC_ARIA){
					byte[] destBuffer = new byte[48];
					byte[] srcBuffer = new byte[48];
					// Likewise the 38-byte iLBC payload is padded to 48, giving 60 bytes instead
					// of 50.
					System.arraycopy(sndBuffer, 12, destBuffer, 0, 38);
					Aria.encrypt(destBuffer, srcBuffer, 48);
					System.arraycopy(srcBuffer, 0, sndBuffer, 12, 48);
					udpPkt = new UdpPacket(sndBuffer, 60, destIpAddress, destPort);
				}else{
					udpPkt = new UdpPacket(sndBuffer, 50, destIpAddress, destPort);
				}
				break;
			}

			default:
				return;
		}

		try {
			// Without a socket the packet is not sent, yet sendCount still advances, as it also
			// does when send throws.
			if (udpSocket != null)
				udpSocket.send(udpPkt);
		} catch (IOException e) {
			e.printStackTrace();
		}

		session.sendCount += 1;
	}

	public void sendDtmfPacket(byte[] sndBuff) {
		// DTMF packets bypass the ring and counters; the first 16 bytes of sndBuff go to the
		// current destination.
		UdpPacket udpPkt = new UdpPacket(sndBuff, 16, destIpAddress, destPort);
		try {
			if (udpSocket != null)
				udpSocket.send(udpPkt);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setDestination(String destIpAddr, int destPort) {
		try {
			// If the lookup fails, the previous address is kept but the port is still updated.
			destIpAddress = new IpAddress(InetAddress.getByName(destIpAddr));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		this.destPort = destPort;
	}

	public void setSending(boolean isSending) {
		this.isSending = isSending;

	}

	public boolean isSending() {
		return isSending;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public boolean isPaused() {
		return isPaused;
	}
}
