package com.syrorio.shr.jvm;

import com.syrorio.rt.util.Assert;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Implementation for a class that analyzes a Java .class file.
 *
 * To use:   scan(file);
 */
public abstract class ScanJavaClass extends JVM
{
    /**
     * Indexed by constant pool index as loaded by loadConstantPool.
     */
    private ConstInfo[] m_constants; // The constant pool.

    //
    // Header information...
    //

    protected int m_minorversion; // File format info.
    protected int m_majorversion;

    /**
     * The cid_ fields hold indexes into m_constants.
     */
    protected int cid_class; // Constant index of the class
    protected int cid_super; // Constant index of the super class
    protected int[] cid_interface; // Constant indexes of the interfaces

    protected int m_classaccess; // PUBLIC etal. attributes


    /**
     * Called before the code of a method is decoded.
     */
    protected abstract void beginCodeAttribute(int codelength, int maxStack,
            int maxLocals);

    /**
     * Called before the first field.
     */
    protected abstract void beginFields(int fields);

    /**
     * Called before the first method.
     */
    protected abstract void beginMethods(int methods);

    /**
     * Given declarators: [[[Lorg/apache/x/y/File; Convert to: File[][][]
     */
    public static String declText(String decl, int ix)
    {
        String typedecl = "";
        String dims = "";

        // Only the first declarator at or after ix is converted. For "[[Ljava/lang/String;" from 0
        // the result is "String[][]".
        for (int i = ix, len = decl.length(); i < len; ++i) {
            char c = decl.charAt(i);

            switch (c) {
            case '[':
                dims = dims + "[]";
                continue;

            case 'L': {
                i++;
                int end = decl.indexOf(';', i);
                typedecl = decl.substring(i, end).replace('/', '.');

                // Only the simple class name is kept.
                int dot = typedecl.lastIndexOf('.');
                if (dot != -1)
                    typedecl = typedecl.substring(dot + 1);

                i = end;
                break;
            }

            case 'V':
                typedecl = "void";
                break;
            case 'Z':
                typedecl = "boolean";
                break;
            case 'C':
                typedecl = "char";
                break;
            case 'B':
                typedecl = "byte";
                break;
            case 'S':
                typedecl = "short";
                break;
            case 'I':
                typedecl = "int";
                break;
            case 'J':
                typedecl = "long";
                break;
            case 'F':
                typedecl = "float";
                break;
            case 'D':
                typedecl = "double";
                break;

            default:
                // An unknown code wraps the whole descriptor, and any dimensions seen so far are
                // still appended.
                typedecl = "?|" + decl + "|?";
                break;
            }

            break;
        }

        // If ix is at or past the end, only the dimensions are returned, and with no dimensions
        // the result is empty.
        return typedecl + dims;
    }

    /**
     * Decode all bytes for the current method.
     */
    private void decodeBytes(DataInputStream dinput, int codelength)
            throws IOException
    {
        int origcodelength = codelength;

        while (codelength > 0) {
            int opcode = dinput.readUnsignedByte();
            // Offset of this opcode within the method's code, passed on as sourceByte.
            int pc = origcodelength - codelength;

            // codelength must drop by exactly the bytes read, opcode included, or the loop ends
            // off an instruction boundary.
            codelength--;

            int op1 = 0;
            int op2 = 0;
            int op3 = 0;

            switch (JVM.g_operands[opcode]) {
            case 0: // No operands.
                break;
            case 1: // One unsigned byte.
                op1 = dinput.readUnsignedByte();
                codelength -= 1;
                break;
            case 2:
            case 252: // One unsigned short.
                op1 = dinput.readUnsignedShort();
                codelength -= 2;
                break;
            case 3: // Unsigned short followed by unsigned byte.
                op1 = dinput.readUnsignedShort();
                op2 = dinput.readUnsignedByte();
                codelength -= 3;
                break;
            case 249: { // tableswitch
                int pad;

                // The opcode sits at pc, so operands start at pc + 1 and are padded to a 4-byte
                // boundary measured from the start of the code. For pc = 5, pad = 4 - (6 % 4) = 2,
                // so bytes 6 and 7 are dropped and the default offset starts at byte 8. A result
                // of 4 means the operands are already aligned.
                if ((pad = (4 - (((pc + 1)) % 4))) != 4) {
                    while (pad-- != 0) {
                        dinput.readUnsignedByte();
                        codelength -= 1;
                    }
                }

                op1 = dinput.readInt(); // Default -- byte offset.
                op2 = dinput.readInt(); // Low
                op3 = dinput.readInt(); // High

                codelength -= 12;

                // Each jump offset is 4 bytes, one per value from low to high inclusive; low = 0
                // and high = 3 gives 4 entries and 16 bytes.
                int entries = op3 - op2 + 1;

                dinput.skip(entries * 4);

                codelength -= entries * 4;

                break;
            }
            case 250: { // lookupswitch
                int pad;

                if ((pad = (4 - (((pc + 1)) % 4))) != 4) {
                    while (pad-- != 0) {
                        dinput.readUnsignedByte();
                        codelength -= 1;
                    }
                }

                op1 = dinput.readInt(); // Default -- byte offset.
                op2 = dinput.readInt(); // Number of pairs.

                codelength -= 8;

                // Each pair is a 4-byte match followed by a 4-byte offset. Only the count is kept,
                // so the pairs are skipped unread.
                int skip = op2 * 8; // Each pair is 8 in length.

                dinput.skip(skip);

                codelength -= skip;
                break;
            }
            case 251: // One signed short.
                // The cast restores the sign, so 0xFFFF becomes -1.
                op1 = (short) dinput.readUnsignedShort();
                codelength -= 2;
                break;
            case 254: // Two unsigned bytes.
                op1 = dinput.readUnsignedByte();
                op2 = dinput.readUnsignedByte();
                codelength -= 2;
                break;
            // The cases above are layout codes from g_operands. Any other value is taken as a
            // plain operand byte count and skipped unread.
            default: {
                int skip = JVM.g_operands[opcode];

                dinput.skip(skip);

                codelength -= skip;
                break;
            }
            }

            processInstruction(opcode, pc, op1, op2, op3);
        }
    }

    /**
     * Process an attribute. (eg: or method or field attribute)
     */
    private void dumpAttribute(DataInputStream dinput) throws IOException
    {
        String name = getConstantAsString(dinput.readUnsignedShort());
        // The length must be read before branching. Known attributes consume their bodies
        // themselves, and any other attribute is skipped by this length.
        int length = dinput.readInt();

        if (name.equals("Code"))
            dumpCode(dinput);

        else if (name.equals("ConstantValue"))
            processConstantAttribute(dinput.readUnsignedShort());

        else if (name.equals("SourceFile"))
            processSourceFileAttribute(dinput.readUnsignedShort());

        else
            dinput.skip(length);
    }

    /**
     * Process a set of attributes.
     */
    private void dumpAttributes(DataInputStream dinput, boolean skip)
            throws IOException
    {
        int attrscnt = dinput.readUnsignedShort();

        for (int loop = 0; loop < attrscnt; loop++) {
            if (!skip)
                dumpAttribute(dinput);

            else
                skipAttribute(dinput);
        }
    }

    /**
     * Process a code attribute.
     */
    private void dumpCode(DataInputStream dinput) throws IOException
    {
        int maxStack = dinput.readUnsignedShort();
        int maxLocals = dinput.readUnsignedShort();
        int codelength = dinput.readInt();

        beginCodeAttribute(codelength, maxStack, maxLocals);

        decodeBytes(dinput, codelength);

        //
        // Process the Try/catch information
        //

        int cnt = dinput.readUnsignedShort();

        // Each exception table entry is four unsigned shorts: start, end, handler and catch type.
        for (int loop = 0; loop < cnt; ++loop)
            dinput.skip(8);

        // Attributes nested in Code, such as line number tables, are always decoded, whatever trap
        // was set to.
        dumpAttributes(dinput, false);

        endCodeAttribute();
    }

    /**
     * Called after the code of a method has been decoded.
     */
    protected abstract void endCodeAttribute();

    /**
     * Called after the last field.
     */
    protected abstract void endFields();

    /**
     * Called after the last method.
     */
    protected abstract void endMethods();

    /**
     * Format an int as a hex.
     */
    protected String fmtHex(int value)
    {
        return fmtHex(value, 0);
    }

    /**
     * Format an int as a hex.
     */
    protected String fmtHex(int value, int minlength)
    {
        // A negative value keeps its minus sign rather than two's complement, so -1 formats as
        // "0x-1".
        String string = Integer.toString(value, 16);

        return fmtIt(string, minlength);
    }

    /**
     * Format an long as a hex.
     */
    protected String fmtHex(long value)
    {
        return fmtHex(value, 0);
    }

    /**
     * Format an long as a hex.
     */
    protected String fmtHex(long value, int minlength)
    {
        String string = Long.toString(value, 16);

        return fmtIt(string, minlength);
    }

    /**
     * Prefix a hex digit string with 0x, zero padded to the minimum length.
     */
    private String fmtIt(String string, int minlength)
    {
        String ret = "0x";

        // Padding goes between "0x" and the digits, so fmtHex(10, 4) gives "0x000A". A sign counts
        // toward the length.
        for (int reps = minlength - string.length(); reps > 0; --reps)
            ret = ret + "0";

        return ret + string.toUpperCase();
    }

    /**
     * Convert class access uint16 to a string.
     */
    public static String getClassAccess(int access)
    {
        String ret = "";

        if ((access & 0x0001) != 0)
            ret = ret + "public ";

        if ((access & 0x0010) != 0)
            ret = ret + "final ";

        // Bit 0x0020 means super for a class but synchronized for a method, so each kind needs its
        // own table.
        if ((access & 0x0020) != 0)
            ret = ret + "super ";

        if ((access & 0x0200) != 0)
            ret = ret + "interface ";

        if ((access & 0x0400) != 0)
            ret = ret + "abstract ";

        return ret;
    }

    /**
     * Get a constant from the constant pool.
     */
    protected final ConstInfo getConstant(int index)
    {
        // Index 0 and the slot after a Long or Double hold null.
        return m_constants[index];
    }

    /**
     * Get a constant from the constant pool.
     */
    protected final String getConstantAsString(int index)
    {
        ConstInfo con = m_constants[index];

        // Slot 0 and the slot after a Long or Double are null.
        if (con == null)
            return null;

        switch (con.tag) {
        case 7: // Class
        case 8: // String
            return m_constants[((IndexInfo) con).index].toString();

        case 9: // Fieldref
        case 10: // Methodref
        case 11: // InterfaceMethodref
            // Gives the class text, then the NameAndType text, so a method ref reads "<class>
            // <descriptor> <name>".
            return (getConstantAsString(((RefInfo) con).classIndex) + " " + getConstantAsString(((RefInfo) con).nameAndTypeIndex));

        case 12: // NameAndType
            // In a NameAndType the name index was loaded into classIndex and the descriptor index
            // into nameAndTypeIndex, so this yields the descriptor first, then the name.
            return (m_constants[((RefInfo) con).nameAndTypeIndex].toString()
                    + " " + m_constants[((RefInfo) con).classIndex].toString());

        default:
            return con.toString();
        }
    }

    /**
     * Get a the number of constants in the constant pool.
     */
    protected final int getConstantCount()
    {
        return m_constants.length;
    }

    /**
     * Given declarators: [[[Lorg/apache/x/y/File; Return: org/apache/x/y/File
     */
    public static String getDeclClassName(String decl, int ix)
    {
        // For "[Ljava/util/Map;" this returns "java/util/Map" with slashes kept. A primitive or
        // void declarator gives null.
        for (int i = ix, len = decl.length(); i < len; ++i) {
            int c = decl.charAt(i);

            if (c == '[')
                continue;

            if (c == 'L') {
                ix = i + 1;
                int end = decl.indexOf(';', ix);
                return decl.substring(ix, end);
            }

            break;
        }

        return null;
    }

    /**
     * Convert field access uint16 to a string.
     */
    public static String getFieldAccess(int access)
    {
        String ret = "";

        if ((access & 0x0001) != 0)
            ret = ret + "public ";

        if ((access & 0x0002) != 0)
            ret = ret + "private ";

        if ((access & 0x0004) != 0)
            ret = ret + "protected ";

        if ((access & 0x0008) != 0)
            ret = ret + "static ";

        if ((access & 0x0010) != 0)
            ret = ret + "final ";

        if ((access & 0x0040) != 0)
            ret = ret + "volatile ";

        if ((access & 0x0080) != 0)
            ret = ret + "transient ";

        return ret;
    }

    /**
     * Convert method access uint16 to a string.
     */
    public static String getMethodAccess(int access)
    {
        String ret = "";

        if ((access & 0x0001) != 0)
            ret = ret + "public ";

        if ((access & 0x0002) != 0)
            ret = ret + "private ";

        if ((access & 0x0004) != 0)
            ret = ret + "protected ";

        if ((access & 0x0008) != 0)
            ret = ret + "static ";

        if ((access & 0x0010) != 0)
            ret = ret + "final ";

        if ((access & 0x0020) != 0)
            ret = ret + "synchronized ";

        if ((access & 0x0100) != 0)
            ret = ret + "native ";

        if ((access & 0x0400) != 0)
            ret = ret + "abstract ";

        return ret;
    }

    /**
     * Return the index just past the next declarator in decl, or -1 when
     * there is none.
     */
    public static int getNextDeclIndex(String decl, int ix)
    {
        // For "(ILjava/lang/String;)V", ix = 1 returns 2 and ix = 2 returns 20. Any character
        // other than '[' or 'L' counts as a one-character declarator, so '(' and ')' are stepped
        // over too.
        for (int i = ix, len = decl.length(); i < len; ++i) {
            int c = decl.charAt(i);

            if (c == '[')
                continue;

            if (c == 'L') {
                ix = i + 1;
                int end = decl.indexOf(';', ix);
                return end + 1;
            }

            return i + 1;
        }

        // Reached only when ix is at the end or only '[' characters remain.
        Assert.condition("Invalid Declarators[" + ix + "]:" + decl);
        return -1;
    }

    /**
     * Load all of the constants in a class file.
     */
    private void loadConstantPool(DataInputStream dinput) throws IOException
    {
        // This is the pool count, not the entry count. Slot 0 is never filled, so valid indexes
        // run from 1 to max - 1.
        int max = dinput.readUnsignedShort();

        m_constants = new ConstInfo[max];

        ConstInfo info;

        for (int i = 1; i < max; ++i) {
            byte tag = (byte) dinput.readUnsignedByte();

            switch (tag) {
            case 1: { // Utf8
                StringInfo sinfo = new StringInfo();
                info = sinfo;

                m_constants[i] = info;
                info.tag = tag;

                // readUTF reads an unsigned short length followed by modified UTF-8, which is the
                // layout of a class file Utf8 entry.
                String temp = dinput.readUTF();
                sinfo.value = temp;
                break;
            }
            case 3: { // Integer
                IntInfo iinfo = new IntInfo();
                info = iinfo;

                m_constants[i] = info;
                info.tag = tag;

                iinfo.value = dinput.readInt();
                break;
            }
            case 4: { // Float
                FloatInfo iinfo = new FloatInfo();
                info = iinfo;

                m_constants[i] = info;
                info.tag = tag;

                iinfo.value = dinput.readFloat();
                break;
            }
            // The next slot stays null, so index i + 1 never names a constant.
            case 5: { // Long, takes two slots
                LongInfo iinfo = new LongInfo();
                info = iinfo;

                m_constants[i] = info;
                info.tag = tag;

                iinfo.value = dinput.readLong();
                i += 1;
                break;
            }
            case 6: { // Double, takes two slots
                DoubleInfo iinfo = new DoubleInfo();
                info = iinfo;

                m_constants[i] = info;
                info.tag = tag;

                iinfo.value = dinput.readDouble();
                i += 1;
                break;
            }
            case 7: // Class
            case 8: { // String
                IndexInfo iinfo = new IndexInfo();
                info = iinfo;

                m_constants[i] = info;
                info.tag = tag;

                iinfo.index = dinput.readUnsignedShort();
                break;
            }
            case 9: // Fieldref
            case 10: // Methodref
            case 11: // InterfaceMethodref
            case 12: { // NameAndType
                RefInfo iinfo = new RefInfo();
                info = iinfo;

                m_constants[i] = info;
                info.tag = tag;

                iinfo.classIndex = dinput.readUnsignedShort();
                iinfo.nameAndTypeIndex = dinput.readUnsignedShort();
                break;
            }
            case 15: // MethodHandle
                dinput.readUnsignedByte();
                dinput.readUnsignedShort();
                break;
            case 16: // MethodType
                dinput.readUnsignedShort();
                break;
            case 18: // InvokeDynamic
                dinput.readUnsignedShort();
                dinput.readUnsignedShort();
                break;
            default:
                break;
            }
        }
    }

    /**
     * You have processed the constant attribute.
     */
    protected abstract void processConstantAttribute(int index);

    /**
     * You have processed the footer. Warning: At this point all constants have
     * been scanned.
     */
    protected abstract void processEOF();

    /**
     * You have a field.
     */
    protected abstract void processField(int nameIndex, int descrIndex,
            int accessFlags);

    /**
     * You have processed the header.
     */
    protected abstract boolean processHeader();

    /**
     * Called once for each Java instruction.
     */
    protected abstract void processInstruction(int opcode, int sourceByte,
            int operand1, int operand2, int operand3);

    /**
     * You have a method.
     */
    protected abstract void processMethod(int nameIndex, int descrIndex,
            int accessFlags);

    /**
     * You have processed the source file attribute.
     */
    protected abstract void processSourceFileAttribute(int index);

    /**
     * Scan a class file from the stream. Attributes are decoded only when
     * trap is set, otherwise they are skipped.
     */
    public void scan(DataInputStream dinput, boolean trap) throws Exception
    {
        // A stream without the class file magic number is ignored without error or callback.
        int sig = dinput.readInt();

        if (sig != 0xcafebabe)
            return;

        m_minorversion = dinput.readUnsignedShort();
        m_majorversion = dinput.readUnsignedShort();

        loadConstantPool(dinput);

        m_classaccess = dinput.readUnsignedShort();

        cid_class = dinput.readUnsignedShort();
        cid_super = dinput.readUnsignedShort();

        int ifaces = dinput.readUnsignedShort();

        // With no interfaces cid_interface is not assigned, so subclasses must allow for null.
        if (ifaces > 0) {
            cid_interface = new int[ifaces];

            for (int loop = 0; loop < ifaces; ++loop)
                cid_interface[loop] = dinput.readUnsignedShort();
        }

        // A true result stops the scan here, so no field, method or attribute callback follows.
        if (processHeader()) // That is, header only.
            return;

        int fields = dinput.readUnsignedShort();

        beginFields(fields);

        // Each field and method record is access flags, name index and descriptor index, followed
        // by its attributes, and must be read in that order.
        for (int loop = 0; loop < fields; ++loop) {
            int access = dinput.readUnsignedShort();
            int nameid = dinput.readUnsignedShort();
            int descid = dinput.readUnsignedShort();

            processField(nameid, descid, access);

            // When trap is false, attribute bodies are skipped by length and the attribute
            // callbacks never fire.
            dumpAttributes(dinput, !trap);
        }

        endFields();

        int methods = dinput.readUnsignedShort();

        beginMethods(methods);

        for (int loop = 0; loop < methods; ++loop) {
            int access = dinput.readUnsignedShort();
            int nameid = dinput.readUnsignedShort();
            int descid = dinput.readUnsignedShort();

            processMethod(nameid, descid, access);

            dumpAttributes(dinput, !trap);
        }

        endMethods();

        // Class-level attributes such as SourceFile are read only when trap is set.
        if (trap) {
            dumpAttributes(dinput, false);
        }
    }

    /**
     * Scan a java .class file.
     */
    public void scan(File file)
    {
        DataInputStream dinput = null;

        try {
            FileInputStream input = new FileInputStream(file);

            dinput = new DataInputStream(input);

            // Failures are printed and not rethrown, so callers cannot tell a failed scan from a
            // completed one.
            scan(dinput, true);
        }

        catch (Throwable e) {
            System.out.println("Exception processing: "
                    + file.getAbsolutePath());
            System.out.println("                    : " + e);
        }

        finally {
            // If the file cannot be opened, dinput is still null here and the exception from close
            // is swallowed below.
            try {
                dinput.close();
            }

            catch (Exception euh) {

            }
        }
    }

    /**
     * Skip an attribute. (eg: or method or field attribute)
     */
    private void skipAttribute(DataInputStream dinput) throws IOException
    {
        dinput.readUnsignedShort();

        int length = dinput.readInt();

        dinput.skip(length);
    }
}
