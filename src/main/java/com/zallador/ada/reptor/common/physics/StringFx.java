/*
 * Hides a string inside a longer, randomly padded string and recovers it again. nuclearPolution
 * turns the input into filler drawn from the same code point ranges as its characters, via
 * lavoisierLaw, fillWithinSameCulture and populateWithHeadOfCodepoint. It then writes each input
 * code point at a random position in that filler and frames the result as checksum, head carrying
 * the body length, body, and a tail listing the positions. purify reverses this: it checks the
 * Adler-32 prefix, walks the head to find the body, then reads the positions from the tail. An
 * instance only holds an encoded string, built either by encoding through the public constructor
 * or by validating an existing encoding through getStringFx.
 */
package com.zallador.ada.reptor.common.physics;

import java.util.HashSet;
import java.util.Random;
import java.util.zip.Adler32;

public final class StringFx {

	/**
	 * Alphabet for ASCII filler; its digits appear twice. Index 19 is 'j' and index 4 is '4',
	 * which purify uses as the first characters that end a base-19 or base-4 number.
	 */
	private static final String QUANTUM = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Separator letters j to z; each is at or above 'j', so none can be read as a base-19 or
	 * base-4 digit.
	 */
	private static final String mantle = "jklmnopqrstuvwxyz";
	/**
	 * Number of single code points at the start of the head before the body length.
	 */
	private static final int LIAR = 7;
	/**
	 * Number of code points after the body length: one mantle separator plus ten filler code
	 * points.
	 */
	private static final int AFTERLIAR = 11;
	/**
	 * Radix of the body length and of every position in the tail; its digits are 0-9 and a-i.
	 */
	private static final int FIRSTBASE = 19;
	/**
	 * Radix of the input length at the start of the tail.
	 */
	private static final int SECONDBASE = 4;
	/**
	 * Number of filler slots produced for each input code point.
	 */
	private static final int CONFUSION = 7;
	private static final int CONFUSION2 = 11;
	/**
	 * Largest input length, in chars, that nuclearPolution accepts.
	 */
	private static final int LIMIT = 1024;
	private static final int mantleMeasurement = mantle.length();
	/**
	 * Inclusive first and last code point of each range; fillWithinSameCulture binary-searches the
	 * rows by start, and row 0 (ASCII) is handled separately with QUANTUM filler.
	 */
	private static final int[][] culturalCodePointRanges = new int[][] {
		{0, 127},
		{128, 255},
		{256, 383},
		{384, 451},
		{452, 460},
		{461, 563},
		{592, 685},
		{688, 846},
		{884, 1011},
		{1024, 1273},
		{1329, 1418},
		{1425, 1524},
		{1548, 1791},
		{1792, 1866},
		{1920, 1968},
		{2305, 2416},
		{2433, 2554},
		{2562, 2676},
		{2689, 2799},
		{2817, 2928},
		{2946, 3058},
		{3073, 3183},
		{3202, 3311},
		{3330, 3439},
		{3458, 3572},
		{3585, 3675},
		{3713, 3805},
		{3840, 4047},
		{4096, 4185},
		{4256, 4347},
		{4352, 4601},
		{4608, 5108},
		{5121, 5750},
		{5760, 5788},
		{6016, 6121},
		{6144, 6313},
		{7680, 7929},
		{7936, 8191},
		{7680, 7929},
		{8192, 8334},
		{8352, 8367},
		{8400, 8419},
		{8448, 8506},
		{8531, 8579},
		{8592, 8691},
		{8704, 8945},
		{8960, 9114},
		{9216, 9254},
		{9280, 9290},
		{9312, 9450},
		{9472, 9719},
		{9728, 9841},
		{9985, 10174},
		{10240, 10495},
		{11904, 12019},
		{12032, 12245},
		{12245, 12283},
		{12288, 12351},
		{12353, 12446},
		{12449, 12542},
		{12549, 12588},
		{12593, 12686},
		{12688, 12703},
		{12704, 12735},
		{12800, 13054},
		{13056, 13277},
		{13280, 13310},
		{13312, 40879},
		{40960, 42124},
		{42128, 42182},
		{44032, 55215},
		{63744, 64095},
		{64256, 64335},
		{64336, 65019},
		{65072, 65103},
		{65104, 65131},
		{65136, 65276},
		{65281, 65518},
		{65536, 65663},
		{65664, 65791},
		{65792, 65855},
		{66304, 66351},
		{66432, 66463},
		{66560, 66639},
		{66640, 66687},
		{66688, 66735},
		{67584, 67647},
		{68096, 68191},
		{68192, 68223},
		{68288, 68351},
		{68352, 68415},
		{68416, 68447},
		{68448, 68479},
		{68480, 68527},
		{68608, 68687},
		{69216, 69247},
		{72384, 72447},
		{118784, 119039},
		{119040, 119295},
		{119552, 119647},
		{119808, 120831},
		{124928, 125151},
		{126464, 126719},
		{126976, 127023},
		{127024, 127135},
		{127136, 127231},
		{127232, 127487},
		{127488, 127743},
		{127744, 128511},
		{128512, 128591},
		{128592, 128639},
		{128640, 128767},
		{128768, 128895},
		{128896, 129023},
		{129024, 129279},
		{130944, 131071},
		{131072, 195103},
		{196480, 196607},
		{262016, 262143},
		{327552, 327679},
		{393088, 393215},
		{458624, 458751},
		{524160, 524287},
		{589696, 589823},
		{655232, 655359},
		{917504, 917631},
		{917760, 917999},
		{1113984, 1114111},
	};
	
	private static final int lowestCulturalRange = 0;
	private static final int highestCulturalRange = culturalCodePointRanges.length-1;
	
	/**
	 * The encoded string this instance represents.
	 */
	private String polutedPayload;
	
	/**
	 * Renders each char as 0x hex for error messages and wraps a surrogate pair as one item: "A"
	 * followed by U+1F600 gives "0x41, surrogate(0xd83d, 0xde00)". The capacity reserves 12 chars
	 * per input char.
	 */
	public static String stringToHex(String payload) {
		int payLoadLength = payload.length();
		StringBuilder sb = new StringBuilder( payLoadLength*2 + payLoadLength*1 + payLoadLength*7 + payLoadLength*2 );
		char currentChar = 0;
		for ( int i = 0 ; i < payLoadLength ; i++ ) {
			currentChar = payload.charAt(i);
			if ( Character.isHighSurrogate(currentChar) ) {
				sb.append( "surrogate(0x" );
				sb.append( Integer.toHexString(currentChar) );
			}
			else if ( Character.isLowSurrogate(currentChar) ) {
				sb.append( "0x" );
				sb.append( Integer.toHexString(currentChar) );
				sb.append(")");
			}
			else {
				 sb.append("0x");
				 sb.append( Integer.toHexString(currentChar) );
			}
			if ( i != payLoadLength -1 ) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Validates source by decoding it with purify, which throws IllegalArgumentException for a bad
	 * checksum or layout, and returns an instance holding source unchanged; the decoded text is
	 * not kept.
	 */
	public static StringFx getStringFx( String source ) throws IllegalArgumentException {
	    String purified = purify(source);
	    
	    StringFx mutant = new StringFx(purified);
	    mutant = new StringFx();
	    mutant.setPolutedPayLoad( source );
	    return mutant;
	}
	
	/**
	 * Adler-32 of the bytes as eight zero-padded lowercase hex digits, so a value of 0x1a2b
	 * becomes "00001a2b". Callers pass String.getBytes() in the platform default charset, so
	 * encoder and decoder must share that charset for the check to match.
	 */
	public static String calculateFramed08xAdlerChecksum( byte[] source ) {
			Adler32 adler32 = new Adler32();
            adler32.update( source );
            long longAdler32 = adler32.getValue();
            return String.format("%08x", longAdler32);
	}
	
	private StringFx() {}
	
	/**
	 * Calls purify only for its exception, so an invalid encoding never reaches the field.
	 */
	private void setPolutedPayLoad( String source ) throws IllegalArgumentException {
		purify(source);
		this.polutedPayload = source;
	}
	
	/**
	 * Encodes cleanString; nuclearPolution also rejects input longer than LIMIT chars.
	 */
	public StringFx(String cleanString) {
		if ( cleanString == null || cleanString.length() == 0 ) {
			throw new IllegalArgumentException("cleanString cannot be null or empty, but got \"" + cleanString + "\"");
		}
		this.polutedPayload = nuclearPolution(cleanString);
	}
	
	/**
	 * True when purify accepts source. A NumberFormatException from a malformed number field is
	 * also an IllegalArgumentException, so it gives false too.
	 */
	public static boolean isStringFx(String source) {
		try {
			if ( source == null || source.length() == 0 ) return false;
			StringFx.getStringFx(source);
			return true;
		}
		catch( IllegalArgumentException any ) {
			return false;
		}
	}
	
	public String getPolutedPayload(){
		return polutedPayload;
	}
	
	/**
	 * The result is an 8-hex-digit checksum, then head, body and tail. The body is lavoisierLaw
	 * filler of inTo chars in which each input code point overwrites chars at a random position,
	 * and the tail records those positions. Randomness comes from a nanoTime-seeded Random and
	 * from Math.random, so the same input encodes differently each time.
	 */
	public String nuclearPolution( String cleanMaterial ) throws IllegalArgumentException {
		if ( cleanMaterial == null ) {
			throw new IllegalArgumentException("Is this a nulls hack attack in Physics?");
		}
		if ( cleanMaterial.length() == 0 ) {
			throw new IllegalArgumentException("Is this a hollowed hack attack in Physics?");
		}
		int length = cleanMaterial.length();
		if ( length > LIMIT ) {
			throw new IllegalArgumentException("Is this a flood hack attack in Physics? " + cleanMaterial.length());
		}
		
		String transformedMatter = lavoisierLaw(cleanMaterial);
		
		int inTo = transformedMatter.length();

		// The head is seven filler code points, the body length in base 19, a mantle letter ending
		// that number, then ten more filler code points. This count must equal LIAR, and
		// afterLiarLength below must equal AFTERLIAR, because purify skips exactly those numbers
		// of code points.
		int fistPartSize = 7;
		int randPicker = -1;
		StringBuilder onceUponAtime = new StringBuilder( fistPartSize );
		StringBuilder worldEnd = new StringBuilder();
		StringBuilder worldEndTrace = new StringBuilder(256);
		Random random = new Random( System.nanoTime() );
		
		for ( int i = 0 ; i < fistPartSize ; i++ ) {
			onceUponAtime.append( populateWithHeadOfCodepoint(transformedMatter) );
		}
		
		// For example, an inTo of 75 is written as "3i", since 3*19 + 18 = 75.
		onceUponAtime.append( Integer.toString( inTo, FIRSTBASE ) );
		
		int afterLiarLength = 11;
		for ( int i = 0 ; i < afterLiarLength ; i++ ) {
			if ( i == 0 ) {
				// The first of the eleven is a mantle letter, which ends the base-19 length
				// because it is at or above 'j'.
				randPicker = Math.abs( (int) ( Math.random() * random.nextInt() % mantleMeasurement ) );
				onceUponAtime.append( Character.toChars( mantle.codePointAt( randPicker ) ) );
			}
			else {
				onceUponAtime.append( populateWithHeadOfCodepoint(transformedMatter) );
			}
		}
		
		worldEndTrace.append("pswdSize ");
		
		worldEndTrace.append( Integer.toString(length) );
		// The tail starts with the input length in chars, in base 4; a length of 3 gives "3".
		// purify uses it only as a capacity hint.
		worldEnd.append( Integer.toString( length, SECONDBASE ) );
		
		
		StringBuilder plutonium = new StringBuilder( transformedMatter );
		// Positions already taken, so no two input code points overlap.
		HashSet<Integer> rememberEachReplacedPoint = new HashSet<>(length);
		
		for ( int i = 0 ; i < length ; i++ ) {
			Integer nPointInteger = new Integer(-1);
			Integer afterNpointInteger = new Integer(-1);
			boolean gotConsecultiveInsertPoint = false;
			// pick two adjacent, not yet used positions that do not split a surrogate pair
			do {
				// The index is in 0..inTo-2, so the next index still lies inside the body. A pair
				// is rejected if its first index is a low surrogate or its second a high
				// surrogate, so writing here does not split an existing surrogate pair.
				randPicker = Math.abs( (int) ( Math.random() * random.nextInt() % (inTo-1) ) );
				nPointInteger = new Integer(randPicker);
				if ( Character.isLowSurrogate( plutonium.charAt(randPicker) ) || rememberEachReplacedPoint.contains(nPointInteger) ) {
					continue;
				}
				afterNpointInteger = new Integer(++randPicker);
				if ( Character.isHighSurrogate( plutonium.charAt(randPicker) ) || rememberEachReplacedPoint.contains(afterNpointInteger) ) {
					continue;
				}
				rememberEachReplacedPoint.add( nPointInteger );
				rememberEachReplacedPoint.add( afterNpointInteger );
				gotConsecultiveInsertPoint = true;
				
			} while ( !gotConsecultiveInsertPoint );
			
			// codePointAt on the low half of an input pair returns that low surrogate alone. Such
			// an i is skipped below because the whole pair was written at the previous i, so the
			// tail gets one position per code point.
			int cleanMaterialChosenCodePoint = cleanMaterial.codePointAt(i);
			char[] cleanMaterialChosenCodePointChars = Character.toChars(cleanMaterialChosenCodePoint);
			if ( Character.isLowSurrogate( cleanMaterialChosenCodePointChars[0] ) ) {
				continue;
			}
			
			// A supplementary code point fills both reserved chars; a BMP one fills only the
			// first.
			plutonium.setCharAt(nPointInteger, cleanMaterialChosenCodePointChars[0]);
			if ( cleanMaterialChosenCodePointChars.length == 2 ) {
				plutonium.setCharAt(afterNpointInteger, cleanMaterialChosenCodePointChars[1]);
			}
			else if ( Character.isLowSurrogate( plutonium.charAt(afterNpointInteger) ) ) {
				randPicker = Math.abs( (int) ( Math.random() * random.nextInt() % mantleMeasurement ) );
				plutonium.setCharAt( afterNpointInteger, mantle.charAt(randPicker) );
			}
			
			
			worldEndTrace.append( ", " );
			// Each tail entry is a mantle letter followed by the position in base 19, so position
			// 40 becomes "22". The letter ends the previous number for purify, and reducing
			// randPicker modulo the mantle length gives a valid letter whatever its earlier value.
			worldEnd.append( Character.toChars( mantle.codePointAt( randPicker % mantleMeasurement ) ) );
			worldEnd.append( Integer.toString( nPointInteger.intValue(), FIRSTBASE ) );
			worldEndTrace.append( Integer.toString( nPointInteger.intValue() ) );
		}
		
		StringBuilder poluted = new StringBuilder( onceUponAtime.length() + plutonium.length() + worldEnd.length() );
		poluted.append( onceUponAtime ).append( plutonium ).append( worldEnd );
		String polutedMatter = poluted.toString();
		// The checksum covers head, body and tail and is prepended, so purify can check it before
		// parsing anything.
		String hexCheckSum = calculateFramed08xAdlerChecksum( polutedMatter.getBytes() );

		String mutant = hexCheckSum + polutedMatter;
		
		return mutant.toString();
	}
	
	/**
	 * Decodes a string built by nuclearPolution and returns the hidden text. Throws
	 * IllegalArgumentException on a null or too-short source, or on a checksum mismatch.
	 */
	public static String purify(String source) throws IllegalArgumentException {
		if ( source == null) { 
			throw new IllegalArgumentException("A null source is not acceptable");
		}
		
		// 98 is the 8-char checksum plus the 18 head code points plus QUANTUM's 72 chars, so a
		// source needs at least 99 chars.
		if ( source.length() <= 8+18+QUANTUM.length() ) {
			throw new IllegalArgumentException("Given source is too small; got \"" + source + "\" as in " + stringToHex(source) );
		}
		
		// the first 8 chars carry the Adler-32 checksum of the rest
		String repeatablePart = source.substring(0, 8);
		String poluted = source.substring(8);
		String actuallyRepeatable = StringFx.calculateFramed08xAdlerChecksum( poluted.getBytes() );
		
		if ( !repeatablePart.equals(actuallyRepeatable) ) {
			throw new IllegalArgumentException("Data does not contain the expected pattern " + stringToHex(source) );
		}

		int investigation = -1;
		char endOfField = QUANTUM.charAt(FIRSTBASE);
		
		
		int i = 0;
		int liarCounter = 0;
		// Skips the LIAR leading filler code points, stepping two chars over a supplementary code
		// point so the count is in code points.
		do {
			int codePoint = poluted.codePointAt(i);
			char[] codePointChars = Character.toChars( codePoint );
			if ( codePointChars.length == 2 ) {
				i += 2;
			}
			else {
				i++;
			}
		}
		while( ++liarCounter < LIAR );
		
		// Base-19 digits are all below 'j', so the first char at or above it is the mantle letter
		// after the body length.
		for ( investigation = i ; poluted.charAt(investigation) < endOfField ; investigation++ ) {}
		
		int complexInvestigationLength = Integer.valueOf( poluted.substring(i, investigation), FIRSTBASE );
		int investigationSubjectStopper = complexInvestigationLength;

		i = investigation;

		// Skips the mantle letter and the ten filler code points after it, landing on the first
		// body char.
		int afterLiarCounter = 0;
		do {
			int codePoint = poluted.codePointAt(i);
			char[] codePointChars = Character.toChars( codePoint );
			if ( codePointChars.length == 2 ) {
				i += 2;
			}
			else {
				i++;
			}
		}
		while( ++afterLiarCounter < AFTERLIAR );

		
		investigationSubjectStopper += i;
		int from = i;
		int to = -1;
		// Walks code points from the body start until i reaches the start plus the body length,
		// which was stored in chars.
		do {
			int codePoint = poluted.codePointAt(i);
			char[] codePointChars = Character.toChars( codePoint );
			if ( codePointChars.length == 2 ) {
				i += 2;
			}
			else {
				i++;
			}
		}
		while( i < investigationSubjectStopper );
		to = i;
		String investigationSubject = poluted.substring( from, to );
		
		String theClues = poluted.substring( from + complexInvestigationLength );
		
		int theCluesLength = theClues.length();
		endOfField = QUANTUM.charAt( SECONDBASE );
		// The base-4 input length ends at the first char at or above '4', which is the first
		// mantle separator.
		for ( investigation = 0 ; theClues.charAt(investigation) < endOfField ; investigation++ ) {}
		
		int theTruthShockLength = Integer.valueOf( theClues.substring( 0, investigation ), SECONDBASE );
		
		// Steps over that separator to the first position.
		investigation++;
		int beginningOfThisEvidence = investigation;
		
		StringBuilder theTruth = new StringBuilder(theTruthShockLength);
		endOfField = QUANTUM.charAt( FIRSTBASE );

		// Each pass reads base-19 digits up to the next mantle letter or the end of the tail,
		// takes the code point at that body index, then steps over the letter. Positions are
		// listed in input order, so the text comes back in order.
		while( theCluesLength > investigation ) {
			for ( ; theCluesLength > investigation && theClues.charAt(investigation) < endOfField ; investigation++ ) { }
			
			int indexToThisPieceOfThruth = Integer.valueOf( theClues.substring(beginningOfThisEvidence, investigation), FIRSTBASE );
			int goldenNut = investigationSubject.codePointAt(indexToThisPieceOfThruth);
			char[] charsIntGoldenNut = Character.toChars(goldenNut);
			theTruth.append( charsIntGoldenNut );
			
			investigation++;
			beginningOfThisEvidence = investigation;
		}

		return theTruth.toString();
	}
	
	/**
	 * Builds the body filler: CONFUSION code points per input code point, then padding up to a
	 * random target. The target is length*7 plus a term in -6..6, and a target below 72 becomes 72
	 * to 82. For example, a 3-char ASCII input gives 21 filler chars followed by about 51 to 61
	 * padding picks.
	 */
	private String lavoisierLaw( String payload ) {
		int length = payload.length();
		Random random = new Random( System.nanoTime() );
		int lavoisierEffect = ( length*7 ) + random.nextInt() * length%7;
		if ( lavoisierEffect < QUANTUM.length() ) {
			lavoisierEffect = QUANTUM.length() + Math.abs( random.nextInt()*7 % 11 );
		}
		
		StringBuilder output = new StringBuilder( lavoisierEffect );
		
		for ( int i = 0 ; i < length ; i++ ) {
			
			
			// A surrogate pair is treated as one code point, and both of its halves are consumed.
			if ( length > (i+1) && Character.isSurrogatePair( payload.charAt(i), payload.charAt(i+1) ) ) {
				int codePoint1 = payload.codePointAt(i);
				output.append( fillWithinSameCulture(codePoint1) );
				i++;
			}
			else {
				int codePoint = payload.codePointAt(i);
				output.append( fillWithinSameCulture(codePoint) );
			}
		}
		
		
		// This is negative when the per-character filler already exceeds the target, and then no
		// padding is added. Each padding pick is one code point, which may take two chars.
		int paddingLength = lavoisierEffect - output.length();
		for ( int i = 0 ; i < paddingLength ; i++ ) {
			output.append( populateWithHeadOfCodepoint( output.toString() ) );
		}
		
		
		return output.toString();
	}
	
	
	/**
	 * Returns one code point picked at random from existingCodePoints, picking again while the
	 * pick is a lone low surrogate so the result does not start mid-pair.
	 */
	private String populateWithHeadOfCodepoint( String existingCodePoints ) {
		try {
			// Each call seeds a new Random from nanoTime; the 5 ms pause makes successive calls
			// see different seeds.
			Thread.sleep(5);
		} catch (InterruptedException e) {}
		Random random = new Random( System.nanoTime() );
		int randomCodePointInOutput = existingCodePoints.codePointAt( Math.abs( random.nextInt() * 7 % existingCodePoints.length() ) );
		char[] potentialChars = Character.toChars(randomCodePointInOutput);

		int loopPrevention = 0;

		while ( Character.isSurrogate( potentialChars[0] ) || loopPrevention++ < 10 ) {
			if ( Character.isLowSurrogate( potentialChars[0] ) ) {
				randomCodePointInOutput = existingCodePoints.codePointAt( Math.abs( random.nextInt() * 7 % existingCodePoints.length() ) );
				potentialChars = Character.toChars(randomCodePointInOutput);
				continue;
			}
			break;
		}
		
		return ( loopPrevention < 10) ? new String(potentialChars) : new String( fillFromQuantum() );
	}
	
	/**
	 * CONFUSION random QUANTUM characters, used as filler for ASCII input and as the fallback when
	 * no suitable code point is found.
	 */
	private String fillFromQuantum() {
		StringBuilder sb = new StringBuilder(CONFUSION);
		Random random = new Random( System.nanoTime() );
		for ( int i = 0 ; i < CONFUSION ; i++ ) {
			sb.append(  QUANTUM.charAt( Math.abs(random.nextInt()) % QUANTUM.length() )  );
		}
		return sb.toString();
	}
	
	/**
	 * Picks filler from the table row containing clue, so the filler stays in the same range as
	 * the input character. ASCII, and code points outside every row, fall back to QUANTUM.
	 */
	private String fillWithinSameCulture( int clue ) {
		
		if ( clue >= culturalCodePointRanges[0][0] && clue <= culturalCodePointRanges[0][1] ) {
			return fillFromQuantum();
		}
		
		int from = lowestCulturalRange;
		int to = highestCulturalRange;
		int mid = -1;
		
		// Binary search by row start, which assumes the rows are ordered by their start.
		while ( from < to ) {
			mid = from + (to - from) / 2;
			if ( clue < culturalCodePointRanges[mid][0] ) {
				to = mid - 1;
			}
			else if ( clue >= culturalCodePointRanges[mid][0] && clue <= culturalCodePointRanges[mid][1] ) {
				return fillWithinSameCulture( culturalCodePointRanges[mid][0], culturalCodePointRanges[mid][1] );
			}
			else {
				from = mid + 1;
			}
		}
		return fillFromQuantum();
	}

	/**
	 * Precondition: a supplementary range must share one high surrogate, otherwise
	 * IllegalArgumentException. Each of the CONFUSION slots tries up to range random code points
	 * in [begin, end) and keeps the first one that is defined, alphabetic, a digit or ideographic,
	 * and is not whitespace, a control or a listed ...FFFE/...FFFF value; a slot with no hit gets
	 * seven QUANTUM chars instead.
	 */
	private String fillWithinSameCulture( int beginningCodePoint, int endingCodePoint ) {
		char[] beginningCodePointCharPair = Character.toChars(beginningCodePoint);
		char[] endingCodePointCharPair = Character.toChars(endingCodePoint);
		if ( Character.isSurrogate( beginningCodePointCharPair[0] ) && beginningCodePointCharPair[0] != endingCodePointCharPair[0] ) {
			throw new IllegalArgumentException("Range has to be within the same highSurrogate, got beginningCodePoint as 0x" + Integer.toHexString(beginningCodePoint) + " and endingCodePoint as 0x" + Integer.toHexString(endingCodePoint) );
		}
		char[] currentCharPair = null;
		Random random = new Random( System.nanoTime() );
		int range = endingCodePoint-beginningCodePoint;
		int potentialCodePoint = -1;
		StringBuilder sb = new StringBuilder(CONFUSION);
		for ( int i = 0; i < CONFUSION; i++) {
			boolean gotOne = false;
			// A one-code-point row gives a range of 0, so no tries run and the slot falls back to
			// QUANTUM.
			for ( int j = 0; j < range; j++) {
				potentialCodePoint = beginningCodePoint + Math.abs( random.nextInt() * LIAR ) % range;
				try {
					if (
							( Character.isDefined(potentialCodePoint) || Character.isAlphabetic(potentialCodePoint) || Character.isDigit(potentialCodePoint) || Character.isIdeographic(potentialCodePoint) )&&
							( !Character.isWhitespace(potentialCodePoint) && !Character.isISOControl(potentialCodePoint) && 
							  potentialCodePoint != 0xfffe && potentialCodePoint != 0xffff && 
							  potentialCodePoint != 0x1fffe && potentialCodePoint != 0x1ffff &&
							  potentialCodePoint != 0x2fffe && potentialCodePoint != 0x2ffff &&
							  potentialCodePoint != 0x2fffe && potentialCodePoint != 0x2ffff &&
							  potentialCodePoint != 0x3fffe && potentialCodePoint != 0x3ffff &&
							  potentialCodePoint != 0x4fffe && potentialCodePoint != 0x4ffff &&
							  potentialCodePoint != 0x5fffe && potentialCodePoint != 0x5ffff &&
							  potentialCodePoint != 0x6fffe && potentialCodePoint != 0x6ffff &&
							  potentialCodePoint != 0x7fffe && potentialCodePoint != 0x7ffff &&
							  potentialCodePoint != 0x8fffe && potentialCodePoint != 0x8ffff &&
							  potentialCodePoint != 0x9fffe && potentialCodePoint != 0x9ffff &&
							  potentialCodePoint != 0x10fffe && potentialCodePoint != 0x10ffff
							)
					  ) {
						currentCharPair = Character.toChars(potentialCodePoint);
						gotOne = true;
						break;
					}
				}
				catch ( IllegalArgumentException notSupportedBySystemCharset ) { }
			}
			if ( !gotOne ) {
				sb.append( fillFromQuantum() );
			}
			else {
				sb.append( currentCharPair );
			}
		}
		return sb.toString();
	}
}
