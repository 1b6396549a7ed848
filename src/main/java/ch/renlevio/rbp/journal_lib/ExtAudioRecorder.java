/*
 * Captures microphone audio into a WAV file, with calls needed in this order: setOutputFile,
 * prepare, start, stop, release. prepare creates the AudioRecord, empties the file and writes a
 * 44-byte header with zero sizes. start runs a thread that reads buffers, appends them and tracks
 * the peak sample. stop ends the loop, waits for the thread, rewrites the header with the final
 * sizes and closes the file. The recording flag and the peak are volatile because both the reader
 * thread and the caller use them, and payloadSize is only read after join.
 */
package ch.renlevio.rbp.journal_lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit mono PCM from the microphone through AudioRecord into an uncompressed RIFF/WAVE
 * file, which is complete and closed when stop() returns.
 */
public class ExtAudioRecorder {
    private static final int SAMPLE_RATE = 44100;
    private static final int HEADER_SIZE = 44;

    private String outputFile = null;
    private AudioRecord audioRecord = null;
    private RandomAccessFile file = null;
    private Thread thread = null;
    private byte[] buffer = null;
    private volatile boolean recording = false;
    private volatile int maxAmplitude = 0;
    private long payloadSize = 0;

    /**
     * A fresh, unprepared recorder on every call.
     */
    public static ExtAudioRecorder getInstance() {
        return new ExtAudioRecorder();
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void prepare() throws IOException {
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Sets a floor of 44100 / 5 * 2 = 17640 bytes, which is 8820 two-byte samples, a fifth
            // of a second.
            bufferSize = Math.max(bufferSize, SAMPLE_RATE / 5 * 2);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A failed setup can show in the state instead of an exception, so it becomes an
            // IOException like the runtime errors caught below.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("audio recorder could not be initialized");
            }
            buffer = new byte[bufferSize];
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        file = new RandomAccessFile(outputFile, "rw");
        // Truncating stops a shorter recording from keeping trailing bytes of an earlier file at
        // the same path.
        file.setLength(0);
        // With payloadSize still 0 this writes the placeholder header and leaves the file pointer
        // at byte 44, where the samples begin.
        writeHeader();
    }

    public void start() throws IOException {
        try {
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // read may return 0 or a negative error code, and only a positive count is
                    // appended.
                    if (read > 0) {
                        write(read);
                    }
                }
            }
        });
        thread.start();
    }

    private void write(int read) {
        // Samples are little-endian 16-bit values; i + 1 < read skips an odd trailing byte in the
        // peak scan, though the write below still stores it.
        for (int i = 0; i + 1 < read; i += 2) {
            // Bytes 0x00, 0x80 give (short) 0x8000 = -32768, whose abs as an int is 32768; the cap
            // below turns this into 32767.
            int sample = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
            if (sample > maxAmplitude) {
                maxAmplitude = Math.min(sample, 32767);
            }
        }
        try {
            file.write(buffer, 0, read);
            payloadSize += read;
        } catch (IOException e) {
            // A failed write ends the loop, and stop still finalises the header with the bytes
            // counted before the failure.
            recording = false;
        }
    }

    /**
     * The peak amplitude since the last call, 0..32767; never throws.
     */
    public int getMaxAmplitude() {
        // Reading and then zeroing makes each call report only the peak reached since the previous
        // call.
        int result = maxAmplitude;
        maxAmplitude = 0;
        return result;
    }

    public void stop() {
        recording = false;
        try {
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            if (thread != null) {
                // join waits until the reader thread has stopped writing and changing payloadSize,
                // so the header below gets the final size.
                thread.join();
            }
            if (file != null) {
                // The header is rewritten with the final payload size; its last seek leaves the
                // pointer at the end of the data.
                writeHeader();
                file.close();
                file = null;
            }
        } catch (Exception e) {
            // Failures are printed rather than thrown, so stop never throws to the caller.
            e.printStackTrace();
        }
    }

    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Length of the recording in milliseconds; still valid after release().
     */
    public long getDuration() {
        // Mono 16-bit at 44100 Hz is 88200 bytes a second, so 882000 bytes gives 10000 ms.
        return payloadSize * 1000 / (SAMPLE_RATE * 2);
    }

    private void writeHeader() throws IOException {
        file.seek(0);
        file.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, and WAV fields are little-endian, so each number is
        // byte-reversed. The RIFF size is the file length minus 8: 36 plus the payload.
        file.writeInt(Integer.reverseBytes((int) (HEADER_SIZE - 8 + payloadSize)));
        file.writeBytes("WAVE");
        file.writeBytes("fmt ");
        file.writeInt(Integer.reverseBytes(16));
        // The fields that follow are format 1 (PCM), 1 channel, the sample rate, 88200 bytes a
        // second, 2 bytes per frame and 16 bits per sample.
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        file.writeShort(Short.reverseBytes((short) 2));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes((int) payloadSize));
        file.seek(HEADER_SIZE + payloadSize);
    }
}
