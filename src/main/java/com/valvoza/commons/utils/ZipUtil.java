/*
 * Compresses byte arrays with a Deflater at best compression and writes them to an
 * ObjectOutputStream as one record: the original length, the compressed length, then the
 * compressed bytes. decompress reads the same record back. Both directions borrow working buffers
 * from SerializationByteBufferPool. compress grows its output buffer by doubling and retrying
 * until deflate finishes. decompress hands its output buffer to the caller instead of releasing
 * it.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.utils.serialization.ByteArrayHolder;
import com.valvoza.commons.utils.serialization.SerializationByteBufferPool;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.SLACounter;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ZipUtil {

	/**
	 * compress rejects larger inputs, which also bounds the doubling of the output buffer.
	 */
	public static final int maxCompressionInputBytes = 1024 * 2048; // 2MB.
	/**
	 * Floor for the first output buffer and the threshold for the long-input statistics.
	 */
	private static final int minBufferLength = 256;
	
	// Upper bound for the compression output buffer.
	private static final int maxBufferLength = maxCompressionInputBytes * 2;

	private static final Logger logger = Logger.getLogger(ZipUtil.class);
	private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());


	/**
	 * Returns the number of bytes written to the stream, including the two length ints.
	 */
	public static int compress(byte[] compressionInput, ObjectOutputStream outputStream) throws IOException {
		if (compressionInput.length > maxCompressionInputBytes){
			throw new IllegalArgumentException("The maximum size allowed for compression is " + maxCompressionInputBytes + " bytes. Attempted to compress " + compressionInput.length + " bytes.");
		}
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ZipUtil::Compression");
		
		// Start with an output buffer of half the input length; the buffer is grown if that is not enough.
		int suggestedLength = compressionInput.length / 2;  
		// A 100-byte input gives 50, which is raised to 256; a 10000-byte input starts at 5000.
		if (suggestedLength < minBufferLength){
			suggestedLength = minBufferLength;
		}
		int size = compressWithBuffer(compressionInput, suggestedLength,  outputStream);
		LogMF.trace(performanceLogger, "Compression finished. Time: {0} millis. decompressed->compressed sizes (bytes) [{1}->{2}]",  perfUtil.stop(), compressionInput.length , size);
		
		// Compression ratio statistics, in percent.
		if (performanceLogger.isDebugEnabled() && compressionInput.length != 0){
			SLACounter compressionStatistics = StatisticsCollector.getSLACounterUtilByName("ZipUtil::Compression Percentage Statistics");
			// Ratio in percent with integer division, counting the 8 header bytes; for example,
			// 1000 input bytes written as 420 bytes gives 42. The guard above skips empty input,
			// which would divide by zero.
			compressionStatistics.addValueByLimits(size * 100 / compressionInput.length, 50, 75, 95);
			
			// Only inputs longer than 256 bytes are also counted separately, since short inputs
			// are dominated by the header.
			if (compressionInput.length > minBufferLength){
				compressionStatistics = StatisticsCollector.getSLACounterUtilByName("ZipUtil::Compression Percentage Statistics - Long input");
				compressionStatistics.addValueByLimits(size * 100 / compressionInput.length, 50, 75, 95);
			}
		}
		
		
		return size;
	}


	/**
	 * Compresses the input and writes its length, the compressed length and the compressed bytes to the stream.
	 * @param compressionInput
	 * @param suggestedOutputBufferLength - the initial output buffer length; it is doubled and the
	 * compression retried while the output does not fit
	 * @return the number of bytes written
	 * @throws IOException 
	 */
	private static int compressWithBuffer(
			byte[] compressionInput,
			int suggestedOutputBufferLength, ObjectOutputStream outputStream) throws IOException {
		// For a 2 MB input the buffer sizes run 1 MB, 2 MB and 4 MB; a request for 8 MB would be
		// refused here.
		if (suggestedOutputBufferLength > maxBufferLength){
			throw new IllegalArgumentException("The maximum size allowed for buffer allocation for compression is " + maxBufferLength + " bytes. Attempted to allocate " + suggestedOutputBufferLength + " bytes. This is probably the result of an internal bug.");
		}
		
		ByteArrayHolder compressionOutputHolder = SerializationByteBufferPool.getBufferOfSize(suggestedOutputBufferLength);
		
		int compressedDataLength;
		try {
			// Compress the bytes
			Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
			
			compresser.setInput(compressionInput);
			compresser.finish();
			// After finish(), deflate writes at most the array's length, and finished() is true
			// only if all output fit.
			compressedDataLength = compresser.deflate(compressionOutputHolder.getByteArray());
			
			// Each attempt ends its own Deflater, and the finally block returns its own pooled
			// buffer before the larger retry's buffer is used.
			if ( ! compresser.finished()){
				compresser.end();
				
				// The output did not fit - try again with a buffer twice as large.
				return compressWithBuffer(compressionInput, suggestedOutputBufferLength * 2,  outputStream);
			}
			compresser.end();
		
			// The field order here is exactly the order in which decompress reads them back.
			outputStream.writeInt(compressionInput.length);
			outputStream.writeInt(compressedDataLength);
			outputStream.write(compressionOutputHolder.getByteArray(), 0, compressedDataLength);
		} finally {
			SerializationByteBufferPool.releaseBuffer(compressionOutputHolder);
		}
		// Adds 8 for the two ints written before the compressed bytes.
		return compressedDataLength + 8;
	}
	
	public static ByteArrayHolder decompress(ObjectInputStream in) throws DataFormatException, IOException{
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ZipUtil::Decompression");
		
		// The stored original length sizes the output buffer for a single inflate call.
		int decompressedDataLength = in.readInt();
		int compressedDataLength = in.readInt();
		ByteArrayHolder compressedData = SerializationByteBufferPool.getBufferOfSize(compressedDataLength);
		ByteArrayHolder decompressedData;
		try {
			// readFully either fills all compressedDataLength bytes or throws, so the Inflater
			// never sees a partial record.
			in.readFully(compressedData.getByteArray(), 0, compressedDataLength);
			decompressedData = SerializationByteBufferPool.getBufferOfSize(decompressedDataLength);

			Inflater decompresser = new Inflater();
			try {
				decompresser.setInput(compressedData.getByteArray(), 0, compressedDataLength);
				decompresser.inflate(decompressedData.getByteArray());
			} catch (DataFormatException e) {
				// On a format error the output buffer goes back to the pool; on success it is
				// returned to the caller unreleased.
				SerializationByteBufferPool.releaseBuffer(decompressedData);
				throw e;
			} finally {
				decompresser.end();
			}
			LogMF.trace(performanceLogger, "Decompression finished. Time: {0} millis. compressed->decompressed sizes (bytes) [{1}->{2}]", perfUtil.stop(), compressedDataLength , decompressedDataLength);
		} finally {
			// The compressed input buffer is released on every path, including a failure in
			// readFully.
			SerializationByteBufferPool.releaseBuffer(compressedData);
		}
		return decompressedData;

	}
}
