package com.vellavel.lib.bitmapeditor;

import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
	Copies a first jpg stream with a DRI marker and the total height in its SOFx marker,
	then appends the compressed data of further chunks, each preceded by an RST(n) marker
	with n = (n + 1)&7, and finally terminates with EOI.
 */

public class JpgMerge {
	private enum State { ST_F1_SOI, ST_F1_DRI, ST_F1_SOF, ST_F1_EOI, ST_F2_SOS, ST_F2_EOI };

	private final static byte JPG_MARKER = (byte)0xFF;
	private final static byte JPG_SOI = (byte)0xD8;
	private final static byte JPG_EOI = (byte)0xD9;
	private final static byte JPG_SOS = (byte)0xDA;
	private final static byte JPG_DRI = (byte)0xDD;
	private final static byte JPG_RST0 = (byte)0xD0;
	private final static byte JPG_SOF0 = (byte)0xC0;
	private final static byte JPG_SOF3 = (byte)0xC3;

	// -----------------------------------------------------------------------
	private byte[]				_buffer = new byte[0x400];
	private int					_chunkIndex = 0;

	private OutputStream		_steamDest;
	private InputStream			_streamJpg1;

	private Point				_totalSize;
	private int					_chunkHeight;

	private State				_state;

	// -----------------------------------------------------------------------
	public JpgMerge(InputStream input1, OutputStream output, int totalWidth, int totalHeight, int chunkHeight) {
		_streamJpg1 = input1;
		_steamDest = output;

		_totalSize = new Point(totalWidth, totalHeight);
		_chunkHeight = chunkHeight;
	}

	// -----------------------------------------------------------------------
	public void init() throws Exception {
		// Restart interval is the number of 16x16 MCUs in one chunk, so every chunk ends on an
		// interval boundary where an RST marker fits. Width 1024 and chunk height 64 give 64*4 =
		// 256.
		int nRestartInterval = ((_totalSize.x + 15)/16) * (_chunkHeight/16);
		byte nRI1 = (byte)(nRestartInterval & 0xFF);
		byte nRI2 = (byte)((nRestartInterval >> 8) & 0xFF);
		// The height is split big-endian: 3000 = 0x0BB8 gives nLines2 0x0B and nLines1 0xB8.
		byte nLines1 = (byte)(_totalSize.y & 0xFF);
		byte nLines2 = (byte)((_totalSize.y >> 8) & 0xFF);

		_state = State.ST_F1_SOI;
		int nBufLen;
		// Starting with all space free makes the first read fill the whole buffer.
		int nPos1 = _buffer.length;

		// nPos1 is the free space at the end of the buffer to be filled by the next read
		while((nBufLen = _buffer.length - nPos1 + Math.max(0, _streamJpg1.read(_buffer, _buffer.length - nPos1, nPos1))) > 0) {
			int nBufLenRead = nBufLen;
			int nBufLenMax = _buffer.length;
			// A short fill is taken as the end of the stream.
			boolean bEOF = (nBufLen < nBufLenMax);

			int nPos0 = 0;
			// Scanning stops at 1000 of 1024 bytes so lookahead such as nPos1 + 6 stays inside the
			// buffer. The rest is carried into the next pass.
			for(nPos1 = 0; (nPos1 < 1000) || (bEOF && (nPos1 < nBufLenRead)); ++nPos1) {
				if(_state == State.ST_F1_SOI) {
					if(_buffer[0] != JPG_MARKER || _buffer[1] != JPG_SOI) throw (new Exception("first stream is not a jpeg file"));

					_steamDest.write(JPG_MARKER);
					_steamDest.write(JPG_SOI);

					_state = State.ST_F1_DRI;
					nPos0 += 2;
					nPos1 += 2;
				}

				if(_state == State.ST_F1_DRI) {
					// Without a DRI, one is written with length 4 and a big-endian interval. An
					// existing 6-byte DRI is passed through unchanged.
					if(_buffer[nPos1] != JPG_MARKER || _buffer[nPos1 + 1] != JPG_DRI) {
						_steamDest.write(JPG_MARKER);
						_steamDest.write(JPG_DRI);
						_steamDest.write((byte)0);		// marker size
						_steamDest.write((byte)4);
						_steamDest.write(nRI2);
						_steamDest.write(nRI1);

					} else {
						nPos1 += 6;
					}

					_state = State.ST_F1_SOF;
				}

				if(_state == State.ST_F1_SOF) {
					// For SOF0 to SOF3, the height is at bytes 5 and 6 after the marker start:
					// marker 2, length 2, precision 1.
					if(_buffer[nPos1] == JPG_MARKER && _buffer[nPos1 + 1] >= JPG_SOF0 && _buffer[nPos1 + 1] <= JPG_SOF3) {
						_buffer[nPos1 + 5] = nLines2;
						_buffer[nPos1 + 6] = nLines1;
						_state = State.ST_F1_EOI;
					}
				}

				// Once the SOF is patched, everything else is copied as is. The last two bytes of
				// each read are held back, so the EOI at the end of the stream is not written and
				// chunks can follow.
				if(_state == State.ST_F1_EOI) {
					nPos1 = nBufLenRead - 2;
					break;
				}
			}

			// nPos0 skips the SOI, which has already been written.
			_steamDest.write(_buffer, nPos0, nPos1 - nPos0);

			// Moves the unwritten tail to the front for the next read.
			System.arraycopy(_buffer, nPos1, _buffer, 0, _buffer.length - nPos1);
			if(bEOF) nPos1 = _buffer.length;
		}

		// something went wrong !!!
		if(_state != State.ST_F1_EOI) throw(new Exception("Stream1 is corrupted"));
	}

	// -----------------------------------------------------------------------
	public void addChunk(InputStream input) throws IOException {
		// Each chunk's data is preceded by RST(n), with n cycling 0 to 7.
		_steamDest.write(JPG_MARKER);
		_steamDest.write(JPG_RST0 + _chunkIndex);

		int nNextChunkIndex = _chunkIndex + 1;

		State state = State.ST_F2_SOS;
		int nBufLen;
		int nPos1 = _buffer.length;
		while((nBufLen = _buffer.length - nPos1 + input.read(_buffer, _buffer.length - nPos1, nPos1)) > 0) {
			int nBufLenRead = nBufLen;
			int nBufLenMax = _buffer.length;
			boolean bEOF = (nBufLenRead < nBufLenMax);

			for(nPos1 = 0; nPos1 < 1000; ++nPos1) {
				if(state == State.ST_F2_SOS) {
					if(_buffer[nPos1] == JPG_MARKER && _buffer[nPos1 + 1] == JPG_SOS) {
						nPos1 += 2;

						// skip marker segment by its length
						nPos1 += _buffer[nPos1 + 1];

						// write "compressed" part
						_steamDest.write(_buffer, nPos1, (bEOF ? nBufLenRead - 2 : nBufLenRead) - nPos1);

						nPos1 = bEOF ? _buffer.length : nBufLenRead;
						state = State.ST_F2_EOI;
						break;
					}

				} else if(state == State.ST_F2_EOI) {
					if(bEOF) {
						// Drops the chunk's trailing EOI.
						if(nBufLenRead > 2) _steamDest.write(_buffer, 0, nBufLenRead - 2);	// skip EOI
						nPos1 = _buffer.length;
						break;

					} else {
						// The last two bytes are kept back in case they are the EOI.
						nPos1 = nBufLenRead - 2;
						_steamDest.write(_buffer, 0, nPos1);
						break;
					}
				}
			}

			System.arraycopy(_buffer, nPos1, _buffer, 0, _buffer.length - nPos1);
		}

		_chunkIndex = nNextChunkIndex;
		if(_chunkIndex > 7) _chunkIndex -= 8;
	}

	// -----------------------------------------------------------------------
	public void terminate() throws IOException {
		_steamDest.write(JPG_MARKER);
		_steamDest.write(JPG_EOI);
	}
}
