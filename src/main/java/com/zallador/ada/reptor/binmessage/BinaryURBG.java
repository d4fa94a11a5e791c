/*
 * Decodes one URBG record from a BinaryBuffer inside the constructor and turns it into several
 * outputs: an XML `<Field .../>` or `<Alias .../>` fragment in sbLocal, a MetadataField, a
 * BinaryField registered through gfft.addNewField, and a one-line fdt summary. The constructor
 * reads the fixed layout first and then checks the format and type bits to decide which of these
 * outputs are built. Each URBG keeps a link to the one parsed before it, and later PE members walk
 * that chain to find their group's long name and element index. When debug logging is on, a
 * readable dump goes to the logger and to a shared static file writer. The constructor calls
 * markEndOfRecord with URBGLength before any read and jumpToEndOfRecord after all work is done.
 */
package com.zallador.ada.reptor.binmessage;

import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.Dump;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * This is the URBG structure.
 */
public class BinaryURBG
{

    /**
     * Every debug check in the class uses this logger, so its level decides whether the dump and
     * the format file are produced at all.
     */
    private static final Logger logger = BinaryTrace.getLogger(BinaryURBG.class);
    /**
     * Shared by all instances. The first UrbgFormat call opens it, and it stays open afterwards,
     * so every later dump in the same class loading goes to the same file.
     */
    private static BufferedWriter writer = null;

    /**
     * Read first from the record. It is written as the ei attribute, and getLongPeNumber returns
     * it when a later PE member names this URBG as its group.
     */
    public short elementIndex;
    public String fieldShortName;
    public byte fieldFormatByte;
    /**
     * Unsigned copy of fieldFormatByte. Both switches compare against this int, so values above
     * 0x7F such as 0x80 match as 128 and not as a negative number.
     */
    public int fieldFormat;
    /**
     * Bit mask built from the fieldType constants below. Several bits can be set at once, for
     * example PE together with count.
     */
    public byte fieldType;
    public short fieldLength;
    public short decimalPrecision;
    /**
     * Bit 0x01 keeps the XML fragment out of sbXml. dumpURBGFlags matches the whole value exactly,
     * not single bits.
     */
    public byte flags;
    public byte stupid;
    /**
     * Holds the same four bytes that are also read as rangeNumber and then fromRangeNumber, joined
     * in whatever byte order peekInt uses.
     */
    public int firstLevelOccur;     // integer treated as an int
    public short rangeNumber;
    public short fromRangeNumber;
    public int secondLevelOccur;    // integer treated as an int
    public short occurrenceNumber;
    public short fromNumber;
    /**
     * Count of meaningful characters at the start of the 32-character fieldLongName. It must lie
     * between 0 and that string's length, or the substring calls throw
     * StringIndexOutOfBoundsException.
     */
    public short fieldLongNameLength;
    public String fieldLongName;
    /**
     * Short name of the group a PE member belongs to. An empty value sends a PE-typed record down
     * the Alias path.
     */
    public String peGroupName;
    public byte[] externalFormatType;
    public byte[] redefinedParentName;
    /**
     * For a primary-key field, a non-null value makes it a 'ck' key with a fon attribute; only
     * null gives 'pk'.
     */
    public String fieldOrderNumber;

    /**
     * Link to the URBG parsed just before this one. Together these links form a backward chain
     * that getLongPeName and getLongPeNumber search.
     */
    public BinaryURBG previousURBG = null;
    /**
     * BinaryField registered with gfft. It stays null only for the empty no-format, zero-length,
     * zero-flags case, which is why the common setters are guarded.
     */
    public BinaryField field = null;
    /**
     * Not read or changed anywhere in this class except through its getter and setter.
     */
    private boolean flagDuplicateField = false;

    /**
     * XML fragment under construction. It is set to null for skipped kinds and replaced with a
     * fresh Alias buffer for a PE with no group name.
     */
    public StringBuffer sbLocal = new StringBuffer();

    /**
     * Bit values of fieldType. Each is tested with (fieldType & bit) == bit, so a combined type
     * such as 0x11 counts as both PE and primary key. The normal value 0x00 has no bit and is
     * tested with ==.
     */
    static final byte fieldTypeNormalField = (byte)0x00;
    static final byte fieldTypePEField = (byte)0x01;
    static final byte fieldTypeMUField = (byte)0x02;
    static final byte fieldTypeCountField = (byte)0x04;
    public static final byte fieldTypeSFormatxxS = (byte)0x08;
    static final byte fieldTypePrimaryKey = (byte)0x10;
    static final byte fieldTypeDescriptor = (byte)0x20;
    static final byte fieldTypeUniqueDsecriptor = (byte)0x40;
    /**
     * Attribute strings that are stored in stringKey and stringAtt; each carries a trailing space.
     * The constructor writes its own key literals into sbLocal rather than these constants.
     */
    static final String S_PK = "key='pk' ";
    static final String S_UK = "key='uk' ";
    static final String S_CK = "key='ck' ";
    static final String S_KY = "key='ky' ";
    static final String S_MU = "att='mu' ";
    static final String S_PE = "att='pe' ";
    static final String S_GEI = "gei='";        // won't use this for now
    static final String S_IX2 = "ix2='";        // won't use this for now
    /**
     * Set only by the branches that apply to this record, so each of these stays null when the
     * type never reaches such a branch.
     */
    public String stringKey = null;
    public String stringAtt = null;
    public String stringGei = null;
    public String stringIx2 = null;
    /**
     * Set for counter fields, 'S' format elements, PE aliases and empty no-format fields. Only the
     * first two of these also suppress the fdt line.
     */
    public boolean skipthis = false;
    /**
     * Filled step by step alongside sbLocal. The getter returns this same instance.
     */
    private MetadataField metadataField = new MetadataField();

    public boolean debug_urbg = true;
    /**
     * Stays null when fdt_skip is set. Otherwise it holds one line ending in Define.newLine.
     */
    public String fdt = null;
    /**
     * Starts at 1 and is raised to 2 only for a normal PE or an MU inside a PE. It controls the
     * leading spaces of the fdt line.
     */
    private int fdt_levelNumber = 1;
    /**
     * A space means no letter, and the letter is then left out of the fdt line; format 0x00 keeps
     * it that way.
     */
    private char fdt_fieldFormat = ' ';
    /**
     * Each entry starts with ", " so it can be appended straight after the format letter.
     */
    private StringBuffer fdt_fieldAttributes = new StringBuffer();
    /**
     * Set only for counter fields and 'S' format elements, the kinds that produce no fdt line.
     */
    private boolean fdt_skip = false;

    /**
     * For any PE-typed record, previousURBG must be non-null because its lookup methods are called
     * on it directly. An unsupported format throws Exception after the buffer has been read but
     * before jumpToEndOfRecord runs.
     */
    public BinaryURBG(BinaryBuffer buf, int URBGLength, BinaryURBG previousURBG, StringBuffer sbXml, BinaryGFFT gfft) throws Exception
    {
        /*
            Here is some info about the values for the URBG
            byte fieldFormatByte;
            int fieldFormat;     // read as unsigned
                0x00    No format
                0x01   Alphanumeric
                0x02   Binary
                0x03   Packed
                0x04   Unpacked
                0x05   Short floating point
                0x06   Long floating point
                0x10   Date type field
                0x13   Packed date (4 bytes packed)
                0x20   Time type field
                0x23   Packed time (7 bytes packed)
                0x40   Wide character format field setting
                0x41   Wide character (used with URBGFFAL)
                0x42   Binary String  (used with URBGFFBN)
                0x80   Signed         (used with URBGFFBN)
                0x82   Binary Signed  (used with URBGFFBN)

            byte fieldType;
                0x00   Normal field
                0x01   Normal PE field
                0x02   Normal MU field
                0x04   Counter field for MU or PE
                0x08   'S' format element as in xxSE
                0x10   this is a Primary key PK
                0x20   this is a Descriptory
                0x40   this is a Unique descripter U

            short fieldLength;
            short decimalPrecision;
            byte flags;
                0x00    Field is repeating as xx1-2
                0x01    Do not put in output buffer flag
                0x02    Field is repeating MU/PE element, as xx1, xx2 and not xx1-2
                0x04    Super DE/field
                0x08    Sub DE/field
                0x10    PE optimized: xx1-3, ...
                0x12    PE optimized: xx1, xx2, xx3, ...
            byte stupid;     // don't need this but if we output the URBG in a dump, this will help to line things up 
            int firstLevelOccur;            
            short rangeNumber;        
            short fromRangeNumber;
            int secondLevelOccur; 
            short occurrenceNumber;
            short fromNumber;
            short fieldLongNameLength;
            String fieldLongName;
            String peGroupName;
            byte[] externalFormatType;    
            byte[] redefinedParentName;    
            String fieldOrderNumber;          
        */

        buf.markEndOfRecord(URBGLength);
        // Reads follow the record layout in strict order. Adding, dropping or reordering a read
        // shifts every field after it.
        this.elementIndex = buf.getShort();
        this.fieldShortName = buf.getString(2);
        this.fieldFormatByte = buf.getByte();
        this.fieldFormat = Byte.toUnsignedInt(this.fieldFormatByte);    // get the unsigned so 157 will be 157 and not -99
        this.fieldType = buf.getByte();
        this.fieldLength = buf.getShort();
        this.decimalPrecision = buf.getShort();
        this.flags = buf.getByte();
        this.stupid = buf.getByte();
        this.firstLevelOccur = buf.peekInt();    // peeked only, the following shorts are read from the same bytes
        // The first two bytes of the int peeked above, followed by the next two as
        // fromRangeNumber.
        this.rangeNumber = buf.getShort();
        this.fromRangeNumber = buf.getShort();
        this.secondLevelOccur = buf.peekInt();    // peeked only, the following shorts are read from the same bytes
        // The first two bytes of secondLevelOccur, followed by fromNumber from the next two.
        this.occurrenceNumber = buf.getShort();
        this.fromNumber = buf.getShort();
        this.fieldLongNameLength = buf.getShort();
        // Always 32 characters wide. Only the first fieldLongNameLength of them are used as the
        // field name.
        this.fieldLongName = buf.getString(32);
        this.peGroupName = buf.getString(2);
        this.externalFormatType = buf.getByteArray(2);
        this.redefinedParentName = buf.getByteArray(2);
        this.fieldOrderNumber = buf.getString(2);

        // The whole dump, including the first format switch that can throw, runs only under debug.
        // The second switch below rejects formats on its own, so unknown codes throw with logging
        // off as well.
        if (logger.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("URBG: URBG").append(BinaryTrace.newLine);
            sb.append("URBG: elementIndex in GFFT = ").append(this.elementIndex).append(BinaryTrace.newLine);
            sb.append("URBG: fieldShortName       = ").append(this.fieldShortName).append(BinaryTrace.newLine);
            sb.append("URBG: fieldFormat          = ");
            // Text-only description of the format. It accepts 0x10, 0x20, 0x40, 0x80 and 0x82,
            // which the mapping switch below still rejects.
            switch(this.fieldFormat)
            {
                case 0x00:
                    sb.append("No format").append(BinaryTrace.newLine);
                    break;                      
                case 0x01:
                    sb.append("Alphanumeric").append(BinaryTrace.newLine);
                    break;                      
                case 0x02:
                    sb.append("Binary").append(BinaryTrace.newLine);
                    break;                      
                case 0x03:
                    sb.append("Packed").append(BinaryTrace.newLine);
                    break;                      
                case 0x04:
                    sb.append("Unpacked").append(BinaryTrace.newLine);
                    break;                      
                case 0x05:
                    sb.append("Short floating point").append(BinaryTrace.newLine);
                    break;                      
                case 0x06:
                    sb.append("Long floating point").append(BinaryTrace.newLine);
                    break;                      
                case 0x10:
                    sb.append("Date type field").append(BinaryTrace.newLine);
                    break;                      
                case 0x13:
                    sb.append("Packed date (4 bytes packed)").append(BinaryTrace.newLine);
                    break;                      
                case 0x20:
                    sb.append("time type field").append(BinaryTrace.newLine);
                    break;                      
                case 0x23:
                    sb.append("Packed time (7 bytes packed)").append(BinaryTrace.newLine);
                    break;                      
                case 0x40:
                    sb.append("Wide character format field setting").append(BinaryTrace.newLine);
                    break;                      
                case 0x41:
                    sb.append("Wide character (used with URBGFFAL)").append(BinaryTrace.newLine);
                    break;                      
                case 0x42:
                    sb.append("Binary string  (used with URBGFFBN)").append(BinaryTrace.newLine);
                    break;                      
                case 0x80:
                    sb.append("Singed         (used with URBGFFBN)").append(BinaryTrace.newLine);
                    break;                      
                case 0x82:
                    sb.append("Binary Signed  (used with URBGFFBN)").append(BinaryTrace.newLine);
                    break;                      
                default:
                    throw new Exception("URBG: unknown field format: " + this.fieldFormat);
            }   // end switch for type

            // One line is printed per set bit, so a type of 0x30 prints both Primary key and
            // Descriptory.
            sb.append("URBG: fieldType            = ").append(BinaryTrace.newLine);
            // Normal is printed only when no bit is set at all.
            if (this.fieldType == BinaryURBG.fieldTypeNormalField)
                sb.append("\t\t\tNormal field").append(BinaryTrace.newLine);
            if ((this.fieldType & BinaryURBG.fieldTypePEField) == BinaryURBG.fieldTypePEField)
                sb.append("\t\t\tPE field").append(BinaryTrace.newLine);
            if ((this.fieldType & BinaryURBG.fieldTypeMUField) == BinaryURBG.fieldTypeMUField)
                sb.append("\t\t\tMU field").append(BinaryTrace.newLine);
            if ((this.fieldType & BinaryURBG.fieldTypeCountField) == BinaryURBG.fieldTypeCountField)                
            {
                sb.append("\t\t\tCounter field for MU or PE").append(BinaryTrace.newLine);
            }
            if ((this.fieldType & BinaryURBG.fieldTypeSFormatxxS) == BinaryURBG.fieldTypeSFormatxxS)
                sb.append("\t\t\tS format element as in xxSE").append(BinaryTrace.newLine);
            if ((this.fieldType & BinaryURBG.fieldTypePrimaryKey) == BinaryURBG.fieldTypePrimaryKey)
                sb.append("\t\t\tPrimary key").append(BinaryTrace.newLine);
            if ((this.fieldType & BinaryURBG.fieldTypeDescriptor) == BinaryURBG.fieldTypeDescriptor)
                sb.append("\t\t\tDescriptory").append(BinaryTrace.newLine);
            if ((this.fieldType & BinaryURBG.fieldTypeUniqueDsecriptor) == BinaryURBG.fieldTypeUniqueDsecriptor)
                sb.append("\t\t\tUnique descripto").append(BinaryTrace.newLine);

            sb.append("URBG: fieldLength          = ").append(this.fieldLength).append(BinaryTrace.newLine);
            sb.append("UBBG: decimalPrecision     = ").append(this.decimalPrecision).append(BinaryTrace.newLine);

            sb.append("URBG: flags                = ");
            // The returned text already ends in a newline, so nothing more is appended here.
            sb = sb.append(BinaryURBG.dumpURBGFlags(this.flags));

            // These two ints show the combined four-byte values of the short pairs printed under
            // them.
            sb.append("URBG: firstLevelOccur      = ").append(this.firstLevelOccur).append(BinaryTrace.newLine);
            sb.append("URBG: rangeNumber          = ").append(this.rangeNumber).append(BinaryTrace.newLine);
            sb.append("URBG: fromRangeNumber      = ").append(this.fromRangeNumber).append(BinaryTrace.newLine);
            sb.append("URBG: secondLevelOccur     = ").append(this.secondLevelOccur).append(BinaryTrace.newLine);
            sb.append("URBG: occurenceNumber      = ").append(this.occurrenceNumber).append(BinaryTrace.newLine);
            sb.append("URBG: fromNumber           = ").append(this.fromNumber).append(BinaryTrace.newLine);
            sb.append("URBG: fieldLongNameLength  = ").append(this.fieldLongNameLength).append(BinaryTrace.newLine);
            sb.append("URBG: fieldLongName        = ").append(this.fieldLongName).append(BinaryTrace.newLine);
            sb.append("URBG: peGroupName          = ").append(this.peGroupName).append(BinaryTrace.newLine);
            // Arrays.toString prints raw signed byte values, for example [0, 0].
            sb.append("URBG: externalFormatType   = ").append(Arrays.toString(this.externalFormatType)).append(BinaryTrace.newLine);
            sb.append("URBG: redefinedParentName  = ").append(Arrays.toString(this.redefinedParentName)).append(BinaryTrace.newLine);
            sb.append("URBG: fieldOrderNumber     = ").append(this.fieldOrderNumber).append(BinaryTrace.newLine);
            sb.append(Define.newLine);

            // Sends the finished dump to both the debug log and the format file.
            this.UrbgFormat(sb.toString());
        }

        // Stored for later URBGs that walk back through this one. This constructor itself uses the
        // parameter for its own lookups.
        this.previousURBG = previousURBG;
        //    <Alias name='SampleAliasName' ei='122'/>
        String name = this.fieldLongName.substring(0, this.fieldLongNameLength);
        this.metadataField.setURBG(this);
        this.metadataField.setSn(this.fieldShortName);
        // Attributes are appended in a fixed order: name, sn, ei, fmt, then prc and len, then the
        // type and key attributes, then "/>".
        this.sbLocal.append("    <Field name='").append(name);
        this.metadataField.setName(name);
        this.sbLocal.append("' sn='").append(this.fieldShortName);
        this.sbLocal.append("' ei='").append(this.elementIndex).append("' fmt='");
        this.metadataField.setElementIndex(this.elementIndex);
        this.metadataField.setUrbgFlags(this.flags);

        // Each case sets three things together: the XML fmt value, the MetadataField format and
        // the fdt letter. Format 0x00 sets none of them, so fmt is left empty.
        switch(this.fieldFormat)
        {
            case 0x00:
                this.sbLocal.append("'");
                break;                      
            case 0x01:
                this.sbLocal.append("string'");
                this.metadataField.setFormat(MetadataField.Format.STRING);
                this.fdt_fieldFormat = 'A';
                break;                      
            case 0x02:
                // The byte length decides the type. One to three bytes give integer, four to eight
                // give decimal, and anything else gives binary, so a fieldLength of 4 is written
                // as decimal.
                if (this.fieldLength == 1)
                {
                    this.sbLocal.append("integer'");
                    this.metadataField.setFormat(MetadataField.Format.INTEGER);
                }
                else
                if (this.fieldLength == 2)
                {
                    this.sbLocal.append("integer'");
                    this.metadataField.setFormat(MetadataField.Format.INTEGER);
                }
                else
                if (this.fieldLength == 3)
                {
                    this.sbLocal.append("integer'");
                    this.metadataField.setFormat(MetadataField.Format.INTEGER);
                }
                else
                if (this.fieldLength == 4)
                {
                    this.sbLocal.append("decimal'");
                    this.metadataField.setFormat(MetadataField.Format.DECIMAL);
                }
                else
                if (this.fieldLength == 5)
                {
                    this.sbLocal.append("decimal'");
                    this.metadataField.setFormat(MetadataField.Format.DECIMAL);
                }
                else
                if (this.fieldLength == 6)
                {
                    this.sbLocal.append("decimal'");
                    this.metadataField.setFormat(MetadataField.Format.DECIMAL);
                }
                else
                if (this.fieldLength == 7)
                {
                    this.sbLocal.append("decimal'");
                    this.metadataField.setFormat(MetadataField.Format.DECIMAL);
                }
                else
                if (this.fieldLength == 8)
                {
                    this.sbLocal.append("decimal'");
                    this.metadataField.setFormat(MetadataField.Format.DECIMAL);
                }
                else
                {
                    this.sbLocal.append("binary'");
                    this.metadataField.setFormat(MetadataField.Format.BINARY);
                }
                // The letter is B for every binary length, whatever fmt was chosen above.
                this.fdt_fieldFormat = 'B';
                break;                      
            case 0x03:
                this.sbLocal.append("decimal'");
                this.metadataField.setFormat(MetadataField.Format.DECIMAL);
                this.fdt_fieldFormat = 'P';
                break;                      
            case 0x04:
                this.sbLocal.append("decimal'");
                this.metadataField.setFormat(MetadataField.Format.DECIMAL);
                this.fdt_fieldFormat = 'U';
                break;                      
            case 0x05:
                this.sbLocal.append("float'");
                this.metadataField.setFormat(MetadataField.Format.FLOAT);
                this.fdt_fieldFormat = 'F';
                break;                      
            case 0x06:
                this.sbLocal.append("float'");
                this.metadataField.setFormat(MetadataField.Format.FLOAT);
                this.fdt_fieldFormat = 'F';
                break;                      
            // A packed date shares the fdt letter P with plain packed and packed time.
            case 0x13:
                this.sbLocal.append("date'");
                this.metadataField.setFormat(MetadataField.Format.DATE);
                this.fdt_fieldFormat = 'P';
                break;                      
            case 0x23:
                this.sbLocal.append("time'");
                this.metadataField.setFormat(MetadataField.Format.TIME);
                this.fdt_fieldFormat = 'P';
                break;                      
            case 0x41:
                this.sbLocal.append("binary'");
                this.metadataField.setFormat(MetadataField.Format.BINARY);
                this.fdt_fieldFormat = 'B';
                break;                      
            case 0x42:
                this.sbLocal.append("binary'");
                this.metadataField.setFormat(MetadataField.Format.BINARY);
                this.fdt_fieldFormat = 'B';
                break;                      
            // Any code not listed here ends the constructor, including 0x10, 0x20, 0x40, 0x80 and
            // 0x82.
            default:
                throw new Exception("URBG: unsupported field format: " + this.fieldFormat);
        }   // end switch for type
        // Written for every format, so a field with no decimals gets prc='0'.
        this.sbLocal.append(" prc='").append(this.decimalPrecision).append("'");
        this.metadataField.setPrecision(this.decimalPrecision);
        // The len attribute is a derived display width rather than the stored byte length, and
        // each format has its own rule below.
        if (this.fieldFormat == 0x13)   // packed date
        {
            this.sbLocal.append(" len='10'");       // don't use the field length - it's 4
            this.metadataField.setLength(10);
        }
        else
        if (this.fieldFormat == 0x03)
        {
            // Each byte is written as two digits, so a packed field of 4 bytes gets len='8'.
            this.sbLocal.append(" len='").append(this.fieldLength * 2).append("'");
            this.metadataField.setLength(this.fieldLength * 2);
        }
        else
        if (this.fieldFormat == 0x02)       // binary field
        {
            // because of the way that i get the length, i am making the best determination i can
            if (this.fieldLength == 1)
            {
                // For one to eight bytes the rule is 2 * fieldLength + 4; here 1 gives 6, and 8
                // gives 20 further down.
                this.sbLocal.append(" len='6'");
                this.metadataField.setLength(6);
            }
            else
            if (this.fieldLength == 2)
            {
                this.sbLocal.append(" len='8'");
                this.metadataField.setLength(8);
            }
            else
            if (this.fieldLength == 3)
            {
                this.sbLocal.append(" len='10'");
                this.metadataField.setLength(10);
            }
            else
            if (this.fieldLength == 4)
            {
                this.sbLocal.append(" len='12'");
                this.metadataField.setLength(12);
            }
            else
            if (this.fieldLength == 5)
            {
                this.sbLocal.append(" len='14'");
                this.metadataField.setLength(14);
            }
            else
            if (this.fieldLength == 6)
            {
                this.sbLocal.append(" len='16'");
                this.metadataField.setLength(16);
            }
            else
            if (this.fieldLength == 7)
            {
                this.sbLocal.append(" len='18'");
                this.metadataField.setLength(18);
            }
            else
            if (this.fieldLength == 8)
            {
                this.sbLocal.append(" len='20'");
                this.metadataField.setLength(20);
            }
            else    // for now, if we get more than we'll use the binary length
            {
                // From nine bytes up the width is twice the length, for example 10 bytes gives
                // len='20'.
                this.sbLocal.append(" len='").append(this.fieldLength * 2).append("'");
                this.metadataField.setLength(this.fieldLength * 2);
            }
         }
        else
        if (this.fieldFormat == 0x42)
        {
            // binary is x2
            this.sbLocal.append(" len='").append(this.fieldLength * 2).append("'");
            // Two characters per byte, so a 16-byte binary string gets len='32'.
            this.metadataField.setLength(this.fieldLength * 2);
        }
        else
        if (this.fieldFormat == 0x05)
        {
            // Short and long floats both get the same fixed width of 21, whatever their stored
            // length.
            this.sbLocal.append(" len='21'"); 
            this.metadataField.setLength(21);
       }
        else
        if (this.fieldFormat == 0x06)
        {
            this.sbLocal.append(" len='21'");
            this.metadataField.setLength(21);
        }
        else
        if (this.fieldFormat == 0x23)
        {
            // A packed time gets a fixed width of 23, whatever its stored length.
            this.sbLocal.append(" len='23'");
            this.metadataField.setLength(23);
        }
        else
        if (this.fieldFormat == 0x41)       // wide character
        {
            // two bytes per character, so the length is doubled
            this.sbLocal.append(" len='").append(this.fieldLength * 2).append("'");
            // For example, a wide field of 10 gives len='20'.
            this.metadataField.setLength(this.fieldLength * 2);
        }
        else
        {
            // Reached by formats 0x00, 0x01 and 0x04, which keep the raw stored length.
            this.sbLocal.append(" len='").append(this.fieldLength).append("'");
            this.metadataField.setLength(this.fieldLength);
        }

        // The order of these branches matters. A type of 0x05 (PE plus count) skips this first
        // branch and is handled in the PE count branch below. A type of 0x0A (MU plus 'S') is
        // caught by the 'S' branch before the MU branch can see it.
        if (((this.fieldType & BinaryURBG.fieldTypeCountField) == BinaryURBG.fieldTypeCountField) &&
             ((this.fieldType & BinaryURBG.fieldTypePEField) != BinaryURBG.fieldTypePEField))
        {
            if (logger.isDebugEnabled())
                logger.debug("DEBUG: this is a FieldTypeCountField but not a PE so set the range, skip.");
            // Nulling sbLocal skips the key attributes and the XML output. Setting fdt_skip leaves
            // fdt null. The field is still registered, carrying the range.
            this.sbLocal = null;
            this.skipthis = true;
            this.fdt_skip = true;
            this.field = gfft.addNewField(name, BinaryField.FIELDTYPE.UNUSEDCOUNT, this.fieldShortName, previousURBG, this);
            // The range runs from fromRangeNumber to rangeNumber, the two halves of
            // firstLevelOccur.
            this.field.setStartIndex(this.fromRangeNumber);
            this.field.setEndIndex(this.rangeNumber);
        }
        else
        if ((this.fieldType & BinaryURBG.fieldTypeSFormatxxS) == BinaryURBG.fieldTypeSFormatxxS)
        {
            if (logger.isDebugEnabled())
                logger.debug("DEBUG: this is a FieldTypeSFormatxxS, skip.");
            this.sbLocal = null;
            this.skipthis = true;
            this.fdt_skip = true;
            // Registered as UNUSED without any range or gei.
            this.field = gfft.addNewField(name, BinaryField.FIELDTYPE.UNUSED, this.fieldShortName, previousURBG, this);

        }
        else
        if ((this.fieldType & BinaryURBG.fieldTypePEField) == BinaryURBG.fieldTypePEField)
        {
            // Computed before the alias test and reused by the MU and count branches. It is 0 when
            // no earlier URBG has this short name.
            int gei = previousURBG.getLongPeNumber(this.peGroupName);
            // An empty group name makes this an Alias. The new buffer replaces the Field fragment,
            // so only name and ei are kept, and key attributes and "/>" are still appended later.
            // skipthis is set but fdt_skip is not, so the fdt line is still built.
            if(this.peGroupName.length() == 0)
            {
                if (logger.isDebugEnabled())
                    logger.debug("DEBUG: this is a PE and Alias, adding a PEHOLDER, skip.");
                this.sbLocal = new StringBuffer("    <Alias name='");
                this.sbLocal.append(this.fieldLongName.substring(0, this.fieldLongNameLength));
                this.sbLocal.append("' ei='").append(this.elementIndex).append("'");
                this.skipthis = true;
                this.fdt_fieldAttributes.append(", PE");
                this.metadataField.setAlias(true);
                this.field = gfft.addNewField(name, BinaryField.FIELDTYPE.PEHOLDER, this.fieldShortName, previousURBG, this);
            }
            else
            if ((this.fieldType & BinaryURBG.fieldTypeMUField) == BinaryURBG.fieldTypeMUField)
            {
                if (logger.isDebugEnabled())
                    logger.debug("DEBUG: this is a MUPE, set the range and occurrence");
                this.sbLocal.append(" ").append(BinaryURBG.S_MU).append(" gname='");
                this.sbLocal.append(previousURBG.getLongPeName(this.peGroupName));
                this.sbLocal.append("'");

                // The group name comes from the same backward walk as gei. getLongPeName needs the
                // group to be somewhere earlier in the chain.
                this.metadataField.setGroupName(previousURBG.getLongPeName(this.peGroupName));
                this.metadataField.setType(MetadataField.Type.MU);
                this.stringGei = "gei='" + gei + "'";
                this.stringIx2 = "ix2='";
                this.field = gfft.addNewField(name, BinaryField.FIELDTYPE.MUPE, this.peGroupName, previousURBG, this);

                // first level occurrence is the range, second level occurrence is the MU occurrence
                this.field.setStartIndex(this.fromRangeNumber);
                this.field.setEndIndex(this.rangeNumber);
                // The second range runs from fromNumber to occurrenceNumber, the two halves of
                // secondLevelOccur.
                this.field.setSecondStartIndex(this.fromNumber);
                this.field.setSecondEndIndex(this.occurrenceNumber);
                this.field.setGei(gei);
fdt_levelNumber++;  // this help to get the indentation
this.fdt_fieldAttributes.append(", MU");
            }
            else
            if ((this.fieldType & BinaryURBG.fieldTypeCountField) == BinaryURBG.fieldTypeCountField)
            {
                if (logger.isDebugEnabled())
                    logger.debug("DEBUG: this is a PE FieldTypeCountField for next MUPE, set the occurrence.");
                this.sbLocal = null;
                this.skipthis = true;
                this.fdt_skip = true;
                this.field = gfft.addNewField(name, BinaryField.FIELDTYPE.UNUSEDPE, this.peGroupName, previousURBG, this);
                this.field.setStartIndex(this.fromNumber);
                this.field.setEndIndex(this.occurrenceNumber);
                this.field.setGei(gei);
            }
            else        // else it's a normal PE ... which is different than a PEHOLDER
            {
                // The PE branch taken when the group name is non-empty and neither the MU nor the
                // count bit is set.
                if (logger.isDebugEnabled())
                    logger.debug("DEBUG: this is a PE.");
                this.sbLocal.append(" ").append(BinaryURBG.S_PE).append(" gname='");
                this.sbLocal.append(previousURBG.getLongPeName(this.peGroupName));
                this.sbLocal.append("'");

                this.metadataField.setGroupName(previousURBG.getLongPeName(this.peGroupName));
                this.stringAtt = BinaryURBG.S_PE;
                // Walks the chain again for the same value already held in gei.
                this.stringGei = "gei='" + previousURBG.getLongPeNumber(this.peGroupName) + "'";
                this.field = gfft.addNewField(name, BinaryField.FIELDTYPE.PE, this.peGroupName, previousURBG, this);
                this.field.setStartIndex(this.fromRangeNumber);
                this.field.setEndIndex(this.rangeNumber);
                this.field.setGei(gei);
fdt_levelNumber++;  
            }
        }
        else
        if ((this.fieldType & BinaryURBG.fieldTypeMUField) == BinaryURBG.fieldTypeMUField)
        {
            this.sbLocal.append(" ").append(BinaryURBG.S_MU);
            this.stringAtt = BinaryURBG.S_MU;
            this.field = gfft.addNewField(name, BinaryField.FIELDTYPE.MU, null, previousURBG, this);
            this.field.setStartIndex(this.fromRangeNumber);
            this.field.setEndIndex(this.rangeNumber);
            this.metadataField.setType(MetadataField.Type.MU);
fdt_fieldAttributes.append(", MU");
        }
        else
        if ((this.fieldFormat == 0x00) && (this.fieldLength == 0x00) && (this.flags == 0x00))
        {
            this.sbLocal = null;
            this.skipthis = true;
        }
        else
        {
            // The fallback for every remaining type, including pure key or descriptor bits such as
            // 0x20.
            this.field = gfft.addNewField(name, BinaryField.FIELDTYPE.NORMAL, null, previousURBG, this);

        }

        // Copies the common attributes onto whichever BinaryField was registered above.
        if (this.field != null)
        {
            this.field.setElementIndex(this.elementIndex);
            this.field.setFieldLength(this.fieldLength);
            this.field.setFieldFormat(this.fieldFormat);
            this.field.setShortName(this.fieldShortName);
            this.field.setPrecision(this.decimalPrecision);
            this.field.setUrbgFlags(this.flags);
            if (logger.isDebugEnabled())
                logger.debug("DEBUG: set the field name " + name + ", flags " + this.flags);
        }




        // Every path that leaves sbLocal non-null also assigned field, so the key setters below
        // always have a field to work on.
        if (this.sbLocal != null)
        {
            // The two descriptor bits are tested independently. If both are set, both key
            // attributes are written, and stringKey keeps the value from the later test; a primary
            // key overrides it again.
            if ((this.fieldType & BinaryURBG.fieldTypeDescriptor) == BinaryURBG.fieldTypeDescriptor)
            {
                this.sbLocal.append(" ").append("key='ky'");
                this.stringKey = BinaryURBG.S_KY;
                this.field.setKeyKy(true);
                this.metadataField.setKey(MetadataField.Key.KY);
fdt_fieldAttributes.append(", DE");
            }
            if ((this.fieldType & BinaryURBG.fieldTypeUniqueDsecriptor) == BinaryURBG.fieldTypeUniqueDsecriptor)
            {
                this.sbLocal.append(" ").append("key='uk'");
                this.stringKey = BinaryURBG.S_UK;
                this.field.setKeyUk(true);
                this.metadataField.setKey(MetadataField.Key.UK);
fdt_fieldAttributes.append(", DE");

            }
            // A non-null fieldOrderNumber, even an empty one, gives 'ck' with fon. Only null gives
            // 'pk'.
            if ((this.fieldType & BinaryURBG.fieldTypePrimaryKey) == BinaryURBG.fieldTypePrimaryKey)
            {
                if (this.fieldOrderNumber != null)
                {
                    this.sbLocal.append(" ").append("key='ck'");
                    this.sbLocal.append(" fon=").append("'").append(this.fieldOrderNumber);
                    this.metadataField.setFieldOrderNumber(this.fieldOrderNumber);
                    this.sbLocal.append("'");
                    this.stringKey = BinaryURBG.S_CK;
                    this.field.setKeyCk(this.fieldOrderNumber);
                    this.metadataField.setKey(MetadataField.Key.CK);
                }
                else
                {
                    this.sbLocal.append(" ").append("key='pk'");
                    this.stringKey = BinaryURBG.S_PK;
                    this.field.setKeyPk(true);
                    this.metadataField.setKey(MetadataField.Key.PK);
fdt_fieldAttributes.append(", UQ");
                }
            }
            // Closes the element, so the fragment in sbLocal is complete from here on.
            this.sbLocal.append("/>").append(BinaryTrace.newLine);


            // flag 0x01: do not put in output buffer (read only)
            boolean readOnly = false;
            // Only bit 0x01 is tested. For example, flags 0x03 keeps the fragment out of sbXml,
            // while 0x02 lets it through. A null sbXml receives nothing either way.
            if ((this.flags & 0x01) != 0x01)
            {
                if (sbXml != null)
                    sbXml.append(this.sbLocal);
            }
            else
                readOnly = true;


            if (logger.isDebugEnabled())
                logger.debug(this.sbLocal.toString() + "     ReadOnly is " + ((readOnly == true)?"true":"false"));
        }


        // The line holds the indent, the level, the short name, the length if above zero, the
        // format letter if set, and the attributes. For example, an MU alphanumeric field AC of
        // length 20 that is a descriptor gives "1, AC, 20, A, MU, DE".
        if (this.fdt_skip == false)
        {
            StringBuilder sbFdt = new StringBuilder();
            // Only levels 1 and 2 can occur here, because the level is raised at most once. Level
            // 1 matches no case and gets no indent.
            switch (fdt_levelNumber)
            {
                case 2:
                    sbFdt.append(' ');
                    break;

                case 3:
                    sbFdt.append("  ");
                    break;

                case 4:
                    sbFdt.append("   ");
                    break;

                case 5:
                    sbFdt.append("    ");
                    break;

                case 6:
                    sbFdt.append("     ");
                    break;
            }   // end switch indentation
            sbFdt.append(fdt_levelNumber).append(", ").append(this.fieldShortName);
            // A length of zero is left out, so an empty no-format field gives just "1, XX".
            if (this.fieldLength > 0)
                sbFdt.append(", ").append(this.fieldLength);
            if (fdt_fieldFormat != ' ')
                sbFdt.append(", ").append(fdt_fieldFormat);
            if (fdt_fieldAttributes.length() > 0)
                sbFdt.append(fdt_fieldAttributes.toString());
            sbFdt.append(Define.newLine);
            this.fdt = sbFdt.toString();
        }       // end if skip


        // Runs after all parsing and building, so the buffer's final position is set by the mark
        // made before the first read.
        buf.jumpToEndOfRecord();
    }   // end constructor

    /**
     * Writes the message to the debug log and then to the shared format file. Paths.get throws
     * NullPointerException if the catalina.base system property is unset.
     */
    private void UrbgFormat(String message) throws Exception
    {
        // this will write the values to a "neat" formated file
        logger.debug(message);
       if (writer == null)
        {
            Path p = Paths.get(System.getProperty("catalina.base"), "logs", "urbgFormat.fmt");
            if (logger.isDebugEnabled())
                logger.debug("DEBUG: URBG Format file : '" + p.toString());
            // Truncation applies only when the writer is first opened. Later messages are added
            // after earlier ones because the same writer stays open.
            OpenOption[] options = new OpenOption[3];
            options[0] = StandardOpenOption.CREATE;            // create the file if it doesn't exists
            options[1] = StandardOpenOption.WRITE;
            options[2] = StandardOpenOption.TRUNCATE_EXISTING;  // clear the file opening
            writer = Files.newBufferedWriter(p, StandardCharsets.UTF_8, options);

        }    
        writer.write(message);
        // Flushing after each message keeps the file current even though the writer is never
        // closed in this class.
        writer.flush();
	}   // end UrbgFormat

    /**
     * Walks back through the chain until a URBG's short name equals the argument, then returns
     * that URBG's fieldLongName as read, not cut to fieldLongNameLength. The walk does not stop at
     * a null previousURBG, so a match must exist earlier in the chain.
     */
    public String getLongPeName(String shortName)
    {
        if (this.fieldShortName.equals(shortName))
            return this.fieldLongName;
        else
            return this.previousURBG.getLongPeName(shortName);
    }   // end getLongPeName

    /**
     * The same backward walk as getLongPeName, but it returns the matching elementIndex widened to
     * int, or 0 once the chain ends without a match.
     */
    public int getLongPeNumber(String shortName)
    {
        if (this.fieldShortName.equals(shortName))
            return this.elementIndex;
        else
            return (this.previousURBG != null) ? this.previousURBG.getLongPeNumber(shortName) : 0;
    }   // end getLongPeNumber

    /**
     * Returns the live instance, so changes a caller makes are seen by this URBG too.
     */
    public MetadataField getMetadataField()
    {
        return this.metadataField;
    }   // end getMetadataField

    /**
     * Matches the whole byte against fixed values rather than testing single bits. A value such as
     * 0x05 therefore goes to the default case and is shown as a hex dump.
     */
    static public String dumpURBGFlags(byte flags)
    {
        StringBuilder sb = new StringBuilder();
        switch(flags)
        {
            case (byte)0x00:
                sb.append("Field is repeating as xx1-2, flag 0x00").append(BinaryTrace.newLine);
                break;                      

            case (byte)0x01:
                sb.append("Do not put in output buffer/ Ready Only flag").append(BinaryTrace.newLine);
                break;                      
            case (byte)0x02:
                sb.append("Field is repeating MU/PE element, flag 0x02, as xx1, xx2 and not xx1-2").append(BinaryTrace.newLine);
                break;                      
            case (byte)0x04:
                sb.append("Super DE/field").append(BinaryTrace.newLine);
                break;                      
            case (byte)0x08:
                sb.append("Sub DE/field").append(BinaryTrace.newLine);
                break;                      
            case (byte)0x10:
                sb.append("PE optimized: xx1-3, ...").append(BinaryTrace.newLine);
                break;                      
            case (byte)0x12:
                sb.append("PE optimized: xx1, xx2, xx3, ...").append(BinaryTrace.newLine);
                break;                      
            default:
                // Dump.dump takes an array and a length, so the single byte is wrapped in a
                // one-element array.
                byte[] unknownByte = new byte[1];
                unknownByte[0] = flags;
                String dumpMsg = Dump.dump("Unknown Flags from URBG", unknownByte, unknownByte.length);
                sb.append(dumpMsg).append(BinaryTrace.newLine);
                break;
        }   // end switch
        return sb.toString();
    }   // end dumpURBGFlags

    /**
     * False unless a caller has changed it through the setter below.
     */
    public boolean getFlagDuplicateField()
    {
        return this.flagDuplicateField;
    }   // end getFlagDuplicateField

    public void setFlagDuplicateField(boolean flagDuplicateField)
    {
        this.flagDuplicateField = flagDuplicateField;
    }   // end setFlagDuplicateField
}   // end class BinaryURBG
