/*
 * Provides sort orders for file listings, each in two copies: one compares FileInfo through its
 * wrapped File, and the other compares File directly with the same logic. Every comparator puts a
 * directory before a regular file whatever the direction. It then orders by name, size or
 * modification time, ascending or descending, and breaks size and date ties by name ascending.
 * Names are compared after lowercasing and stripping one trailing ".txt", through compareName,
 * which splits them into digit and non-digit runs so numbers sort by value. A change to one
 * comparator's logic must be repeated in its twin to keep both listings in agreement.
 */
package com.pelnevex.tekview;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class FileComparator 
{
	/**
	 * Only ASCII '0' to '9' count as digits, so other Unicode digits end up in text chunks.
	 */
	private static final boolean isDigit(char ch)
    {
        return ch >= 48 && ch <= 57;
    }

    /**
     * Returns the longest run that starts at marker and stays in the class of its first character,
     * either all digits or all non-digits; marker must be below slength. For "ab12c", marker 0
     * gives "ab" and marker 2 gives "12".
     */
    private static final String getChunk(String s, int slength, int marker)
    {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c))
            while (marker < slength)
            {
                c = s.charAt(marker);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        else
            while (marker < slength)
            {
                c = s.charAt(marker);
                if (isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        return chunk.toString();
    }

    /**
     * Walks both strings chunk by chunk, advancing each marker by the length of its chunk. Two
     * digit chunks compare by length first, so "file9" sorts before "file10" because "9" is
     * shorter than "10", and equal-length digit chunks compare digit by digit. Any other pair
     * compares as plain strings, where a digit chunk sorts before a letter chunk.
     */
    private static int compareName(String s1, String s2)
    {
        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();
        while (thisMarker < s1Length && thatMarker < s2Length)
        {
            String thisChunk = getChunk(s1, s1Length, thisMarker);
            thisMarker += thisChunk.length();
            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length();

            int result;
            // If both chunks contain numeric characters, sort them numerically
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0)))
            {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                // Leading zeros count toward the length, so "007" sorts after both "7" and "10".
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0)
                {
                    for (int i = 0; i < thisChunkLength; i++)
                    {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0)
                        {
                            // Returns on the first differing digit; if all digits are equal, the
                            // zero result falls through to the next chunk.
                            return result;
                        }
                    }
                }
            } else
            {
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
                return result;
        }
        // Reached when every compared chunk was equal, so the shorter name comes first, for
        // instance "a1" before "a1b"; identical names give 0.
        return s1Length - s2Length;
    }
    
	/**
	 * Only the sign of -10 and 10 matters. In every other pairing, such as two directories or two
	 * files, the names decide, and "Note.TXT" and "note" reduce to the same key and compare as 0.
	 */
	static Comparator<FileInfo> nameAsc = new Comparator<FileInfo>() 
	{
		public int compare(FileInfo info1, FileInfo info2) 
		{
        	int comp;

        	File file1 = info1.getFile();
        	File file2 = info2.getFile();
        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
            	// Lowercasing runs before the regex, and "(?i)" keeps the match case-insensitive
            	// anyway. Only a suffix at the very end is removed, so "a.txt.bak" keeps its inner
            	// ".txt".
            	String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
            	String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
            	comp = compareName(name1, name2);
            }
        	return comp;
		}
	};

    /**
     * Same order as nameAsc, for bare File objects.
     */
    static Comparator<File> nameAsc2 = new Comparator<File>() 
	{
		public int compare(File file1, File file2) 
		{
        	int comp;
        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
            	String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
            	String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
            	comp = compareName(name1, name2);
            }
        	return comp;
		}
	};

	/**
	 * Reverses only the name order by swapping the arguments to compareName; directories still
	 * come first.
	 */
	static Comparator<FileInfo> nameDesc = new Comparator<FileInfo>() 
	{
		public int compare(FileInfo info1, FileInfo info2) 
		{
        	int comp;
        	File file1 = info1.getFile();
        	File file2 = info2.getFile();
        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
            	String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
            	String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
            	comp = compareName(name2, name1);
            }
        	return comp;
		}
	};

	/**
	 * File counterpart of nameDesc, with the same swapped arguments.
	 */
	static Comparator<File> nameDesc2 = new Comparator<File>() 
	{
		public int compare(File file1, File file2) 
		{
        	int comp;
        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
            	String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
            	String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
            	comp = compareName(name2, name1);
            }
        	return comp;
		}
	};
		
    /**
     * Compares the File.length values as Long, so a large difference cannot overflow as an int
     * subtraction would. Equal sizes fall back to ascending name order; for example, two 4096-byte
     * files "b" and "a" come out as "a", "b".
     */
    static Comparator<FileInfo> sizeAsc = new Comparator<FileInfo>() 
	{
		public int compare(FileInfo info1, FileInfo info2) 
		{
        	int comp;

        	File file1 = info1.getFile();
        	File file2 = info2.getFile();
        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
				Long size1 = file1.length();
				comp = size1.compareTo(file2.length());
				// Name is the tiebreak, so the order stays stable across sorts even when many
				// files share a size.
				if (comp == 0) {
	        		String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		comp = compareName(name1, name2);
				}
        	}
        	return comp;
		}
	};

    /**
     * File counterpart of sizeAsc.
     */
    static Comparator<File> sizeAsc2 = new Comparator<File>() 
	{
		public int compare(File file1, File file2) 
		{
        	int comp;

        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
				Long size1 = file1.length();
				comp = size1.compareTo(file2.length());
				if (comp == 0) {
	        		String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		comp = compareName(name1, name2);
				}
        	}
        	return comp;
		}
	};

    /**
     * Puts larger files first by comparing file2's length against file1's, but ties are still
     * broken by name ascending, not descending.
     */
    static Comparator<FileInfo> sizeDesc = new Comparator<FileInfo>() 
	{
		public int compare(FileInfo info1, FileInfo info2) 
		{
        	int comp;
        	File file1 = info1.getFile();
        	File file2 = info2.getFile();
        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
        		Long size2 = file2.length();
				comp = size2.compareTo(file1.length());
				if (comp == 0) {
	        		String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		comp = compareName(name1, name2);
	        	}
        	}
        	
        	return comp;
		}
	};

    /**
     * File counterpart of sizeDesc, with the same ascending name tiebreak.
     */
    static Comparator<File> sizeDesc2 = new Comparator<File>() 
	{
		public int compare(File file1, File file2) 
		{
        	int comp;
        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
        		Long size2 = file2.length();
				comp = size2.compareTo(file1.length());
				if (comp == 0) {
	        		String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		comp = compareName(name1, name2);
	        	}
        	}
        	
        	return comp;
		}
	};

	/**
	 * Orders by lastModified milliseconds through Date.compareTo, oldest first; files with
	 * identical timestamps fall back to ascending name.
	 */
	static Comparator<FileInfo> dateAsc = new Comparator<FileInfo>() 
	{
		public int compare(FileInfo info1, FileInfo info2) 
		{
        	int comp;

			File file1 = info1.getFile();
			File file2 = info2.getFile();
			if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
				Date date1 = new Date(file1.lastModified());
	        	comp = date1.compareTo(new Date(file2.lastModified()));
	        	if (comp == 0) {
	        		String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		comp = compareName(name1, name2);
	        	}
	        	
	        }
        	return comp;
		}
	};

	
	/**
	 * File counterpart of dateAsc.
	 */
	static Comparator<File> dateAsc2 = new Comparator<File>() 
	{
		public int compare(File file1, File file2) 
		{
        	int comp;
			if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
				Date date1 = new Date(file1.lastModified());
	        	comp = date1.compareTo(new Date(file2.lastModified()));
	        	if (comp == 0) {
	        		String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		comp = compareName(name1, name2);
	        	}
	        	
	        }
        	return comp;
		}
	};

	
	/**
	 * Puts the newest first by swapping which timestamp is compared; the name tiebreak stays
	 * ascending, as in the other descending orders.
	 */
	static Comparator<FileInfo> dateDesc = new Comparator<FileInfo>() 
	{
		public int compare(FileInfo info1, FileInfo info2) 
		{
        	int comp;

        	File file1 = info1.getFile();
        	File file2 = info2.getFile();
        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
	        	comp = new Date(file2.lastModified()).compareTo(new Date(file1.lastModified()));
	        	if (comp == 0) {
	        		String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		comp = compareName(name1, name2);
	        	}
	        }
        	return comp;
		}
	};
	
	/**
	 * File counterpart of dateDesc.
	 */
	static Comparator<File> dateDesc2 = new Comparator<File>() 
	{
		public int compare(File file1, File file2) 
		{
        	int comp;
        	if (file1.isDirectory() && file2.isFile())
        		comp = -10;		// 디렉터리가 앞에 오도록
        	else if (file1.isFile() && file2.isDirectory())
        		comp = 10;		// 디렉터리가 앞에 오도록
        	else {
	        	comp = new Date(file2.lastModified()).compareTo(new Date(file1.lastModified()));
	        	if (comp == 0) {
	        		String name1 = file1.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		String name2 = file2.getName().toLowerCase(Locale.KOREA).replaceAll("(?i)\\.txt$", "");
	        		comp = compareName(name1, name2);
	        	}
	        }
        	return comp;
		}
	};
	
}
