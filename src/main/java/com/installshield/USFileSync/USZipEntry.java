package com.installshield.USFileSync;

import java.util.Calendar;
import java.util.zip.ZipEntry;

/**
 * A zip entry read from the central directory of a remote zip, with its index there and the offset
 * of its local header in the file.
 */
public class USZipEntry extends ZipEntry
{
	private int m_index;
	private int m_offset;

	public USZipEntry( String name )
	{
		super( name );
	}

	public void setIndex( int index )
	{
		m_index = index;
	}

	public int getIndex()
	{
		return m_index;
	}

	public void setOffset( int offset )
	{
		m_offset = offset;
	}

	public int getOffset()
	{
		return m_offset;
	}

	/**
	 * Takes the time in the zip's MS-DOS form.
	 */
	public void setTime( int dostime )
	{
		Calendar cal = Calendar.getInstance();
		// Clears every field first, so the milliseconds, which the six-field set leaves alone, are
		// zero rather than the current time's.
		cal.clear();
		// The month is stored as 1-12 but Calendar counts from 0. Seconds are stored halved, so a
		// low field of 7 gives 14.
		cal.set( ((dostime >> 25) & 0x7f) + 1980, ((dostime >> 21) & 0x0f) - 1, (dostime >> 16) & 0x1f,
				(dostime >> 11) & 0x1f, (dostime >> 5) & 0x3f, (dostime << 1) & 0x3e );
		super.setTime( cal.getTimeInMillis() );
	}
}
