/*
 * Receives RTP audio packets on its own thread, decodes each payload according to its payload
 * type, decrypting it first for the ARIA types, and writes the result into the session's 32-slot
 * receive ring. Each decoded packet advances session.recvIndex and session.recvCount; packets that
 * fail to arrive or carry an unknown type leave both unchanged. The thread starts paused and does
 * not receive while the session reports it is closing.
 */
package com.dortevo;

import java.io.IOException;

public class RtpAudioRecv implements Runnable {

	private Session session;
	private volatile boolean isReceiving = true;
	private volatile boolean isPaused = true;
	private UdpSocket udpSocket;
	/**
	 * Reused for every packet; 200 bytes covers the largest case here, a 12-byte header plus 160
	 * bytes of G.711 payload.
	 */
	byte recvBuffer[] = new byte[200];

	public RtpAudioRecv(Session session, UdpSocket sock) {
		this.session = session;
		this.udpSocket = sock;
	}

	@Override
	public void run() {
		while (isReceiving()) {
			while (isPaused() && isReceiving()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!isReceiving()) break;
			if (!session.getIsSessionClosing()) recvPackets();
		}
	}

	private void recvPackets() {
		UdpPacket up = new UdpPacket(recvBuffer, 200);

		try {
			// No socket when its port could not be bound: wait as the paused loop does.
			if (udpSocket == null) {
				Thread.sleep(20);
				return;
			}
			// Fills recvBuffer; on an IOException the method returns before touching the ring
			// indexes.
			udpSocket.receive(up);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return;
		}

		// Byte 1 of the RTP header holds the marker bit plus the payload type; the marker bit is
		// masked off so only the payload type selects the case.
		int infoCodec = recvBuffer[1] & 0x7F;

		switch (infoCodec) {
			case Session.CODEC_INFO_PCMU: //G.711
			case Session.CODEC_INFO_PCMA: //G.711
			case Session.CODEC_INFO_PCMU_ARIA: //G.711, ARIA encrypted
			case Session.CODEC_INFO_PCMA_ARIA: { //G.711, ARIA encrypted

				if((infoCodec == Session.CODEC_INFO_PCMU_ARIA) || (infoCodec == Session.CODEC_INFO_PCMA_ARIA)){
					byte[] srcBuffer = new byte[160];
					byte[] decBuffer = new byte[160];
					// The 160 payload bytes after the 12-byte header are decrypted and written
					// back in place before decoding.
					System.arraycopy(recvBuffer, 12, decBuffer, 0, 160);
					Aria.decrypt(decBuffer, srcBuffer, 160);
					System.arraycopy(srcBuffer, 0, recvBuffer, 12, 160);
				}

				if ((infoCodec == Session.CODEC_INFO_PCMU) || (infoCodec == Session.CODEC_INFO_PCMU_ARIA)){
					// PCMU and PCMA differ only in the mode argument passed to the decoder; both
					// decode 160 payload bytes into the current receive slot.
					G711.g711Decode(session.rtpAudioRecvBuffer[session.recvIndex], recvBuffer, 160, 4);
				}else{
					G711.g711Decode(session.rtpAudioRecvBuffer[session.recvIndex], recvBuffer, 160, 2);
				}

				break;
			}

			case Session.CODEC_INFO_G729: //G729 8000Hz G.729
			case Session.CODEC_INFO_G729_ARIA: { //G729 8000Hz G.729, ARIA encrypted

				if(infoCodec == Session.CODEC_INFO_G729_ARIA){
					byte[] codecBuffer = new byte[32];
					byte[] cryptBuffer = new byte[32];
					// 32 bytes are decrypted but only the first 20 are copied back as the payload;
					// the sender likewise pads 20 payload bytes to 32 before encrypting.
					System.arraycopy(recvBuffer, 12, cryptBuffer, 0, 32);
					Aria.decrypt(cryptBuffer, codecBuffer, 32);
					System.arraycopy(codecBuffer, 0, recvBuffer, 12, 20);
				}
				G729.g729Decode(recvBuffer, 0, session.rtpAudioRecvBuffer[session.recvIndex]);
				break;
			}

			case Session.CODEC_INFO_SPEEX: //Speex 8000Hz
			case Session.CODEC_INFO_SPEEX_ARIA: { //Speex 8000Hz, ARIA encrypted

				if(infoCodec == Session.CODEC_INFO_SPEEX_ARIA) {
					byte[] codecBuffer = new byte[32];
					byte[] cryptBuffer = new byte[32];
					System.arraycopy(recvBuffer, 12, cryptBuffer, 0, 32);
					Aria.decrypt(cryptBuffer, codecBuffer, 32);
					System.arraycopy(codecBuffer, 0, recvBuffer, 12, 20);
				}
				Speex.decode(recvBuffer, session.rtpAudioRecvBuffer[session.recvIndex]);
				break;
			}

			case Session.CODEC_INFO_ILBC:		//<pt>97 iLBC/8000/1 (20ms)</pt>
			case Session.CODEC_INFO_ILBC_ARIA: { //<pt>88 iLBC/8000/1 ARIA encrypted (20ms)</pt>

				if(infoCodec == Session.CODEC_INFO_ILBC_ARIA){
					byte[] codecBuffer = new byte[48];
					byte[] cryptBuffer = new byte[48];
					System.arraycopy(recvBuffer, 12, cryptBuffer, 0, 48);
					Aria.decrypt(cryptBuffer, codecBuffer, 48);
					// Same scheme, with a 48-byte ciphertext holding a 38-byte payload.
					System.arraycopy(codecBuffer, 0, recvBuffer, 12, 38);
				}

				iLBC.decode(recvBuffer, session.rtpAudioRecvBuffer[session.recvIndex]);
				break;
			}

			default:
				// Unknown payload types are dropped without consuming a ring slot.
				return;
		}

		session.recvIndex += 1;
		// The ring has 32 slots; recvCount keeps growing, so a reader can tell how many frames
		// have arrived in all.
		if (session.recvIndex == 32) {
			session.recvIndex = 0;
		}
		session.recvCount += 1;
	}

	public void setReceiving(boolean isReceiving) {
		this.isReceiving = isReceiving;
	}

	public boolean isReceiving() {
		return isReceiving;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public boolean isPaused() {
		return isPaused;
	}
}
