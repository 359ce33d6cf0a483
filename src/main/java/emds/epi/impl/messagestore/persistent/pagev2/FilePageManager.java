/*
 * Stores each page of a message as its own file in the directory given by the PAGEDIRECTORY
 * property, or in the working directory when it is absent. FileHelper builds file names from the
 * message identifier plus a page-id and page-type suffix, so writePageDirect and readDirect
 * address the same file for a page, and removeAllMessageData deletes files that follow that
 * naming. Only the filled part of a page is written, and reading restores the fill size from the
 * number of bytes read. When wantZip is set, both directions pass through gzip.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.server.message.MessageMetaData;
import emds.util.FileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FilePageManager extends PageManagerBase implements PageManager {
	public final static String FILE_ENDING = ".opg";
	private File outputDirectory;
	private String distribute;
	private boolean wantZip = false;

	@Override
	public void initialize(MessageMetaData metaData, Properties props,
			boolean isReadOnly) throws IOException {
		super.initializeBase(metaData, props, isReadOnly);

		/*
		 * The initialization data may contain a field indicating the preferred
		 * path for the page-store.
		 */
		if (props.containsKey("PAGEDIRECTORY"))
			outputDirectory = new File(props.getProperty("PAGEDIRECTORY"));
		else
			outputDirectory = new File(".");
		/* Directory distribution is not used */
		if (!props.containsKey(""))
			distribute = null;
	}

	@Override
	public void writePageDirect(BinaryPage page) throws IOException {

		// Page 3 of type 1 goes to a file whose name ends in _3_1.opg.
		OutputStream outStream = FileHelper.createOuputEntry(outputDirectory,
				messageIdentifier, "_" + page.getId() + "_" + page.getType()
						+ FILE_ENDING, distribute);
		try {
			if (wantZip) {
				GZIPOutputStream gzipOut = new GZIPOutputStream(outStream, 4096);
				BufferedOutputStream out = new BufferedOutputStream(gzipOut);
				out.write(page.getPageData(), 0, page.getFillSize());
				out.flush();
				// Closing the buffered stream also closes the gzip stream, which writes the gzip
				// trailer.
				out.close();
			} else {
				outStream.write(page.getPageData(), 0, page.getFillSize());
				outStream.flush();
			}
		} finally {
			outStream.close();
		}
	}

	@Override
	public boolean readDirect(BinaryPage toLoad) throws IOException {
		InputStream in = null;
		File inputFile = FileHelper.makeFileAndPath(outputDirectory,
				messageIdentifier, "_" + toLoad.getId() + "_" + toLoad.getType()
						+ FILE_ENDING, distribute);
		// A missing file reports false and leaves the page untouched.
		if (!inputFile.exists())
			return false;
		in = new FileInputStream(inputFile);
		int offset = 0;
		try {
			if (wantZip)
				in = new GZIPInputStream(in);
			int res = 0;
			byte[] data = toLoad.getPageData();
			// Reads until end of stream or until the buffer is full; a zero-length read then
			// returns 0 and ends the loop.
			do {
				res = in.read(data, offset, data.length - offset);
				if (res > 0)
					offset += res;
			} while (res > 0);
		} finally {
			in.close();
		}
		// The fill size is the number of bytes actually read, which matches the getFillSize bytes
		// written by writePageDirect.
		toLoad.setFillSize(offset);
		return true;
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public void removeAllMessageData() {
		// The empty ending resolves to the directory holding this message's pages. Every file
		// there named as one of its pages (identifier_pageId_pageType.opg) is deleted, so the
		// pages of its import copy (identifier_imp_...) stay.
		final File inputFile = FileHelper.makeFileAndPath(outputDirectory,
				messageIdentifier, "", distribute);
		final File parent = inputFile.getParentFile();
		// Quoting makes characters in the identifier and ending match literally; -? also accepts
		// negative page ids and types.
		final Pattern pageFile = Pattern.compile(Pattern.quote(inputFile.getName()) + "_-?\\d+_-?\\d+" + Pattern.quote(FILE_ENDING));
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return pageFile.matcher(name).matches();
			}
		};
		String list[] = parent.list(filter);
		for(String entry : list) {
			File file = new File(parent,entry);
			file.delete();
		}
	}
}
