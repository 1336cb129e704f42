package com.syrorio.shr.jvm;

/**
 * Facts about the Java virtual machine's instruction set that class file scanners share.
 */
public abstract class JVM
{
    /**
     * The operand layout of each opcode: 0 none, 1 one unsigned byte, 2 or 252 one unsigned
     * short, 3 an unsigned short and an unsigned byte, 251 one signed short, 254 two unsigned
     * bytes, 249 tableswitch, 250 lookupswitch; any other value is a count of operand bytes to skip.
     */
    static final int[] g_operands = new int[256];

    static
    {
        g_operands[0x10] = 1;                       // bipush
        g_operands[0x11] = 251;                     // sipush
        g_operands[0x12] = 1;                       // ldc
        g_operands[0x13] = 2;                       // ldc_w
        g_operands[0x14] = 2;                       // ldc2_w
        for (int op = 0x15; op <= 0x19; op++)       // iload .. aload
            g_operands[op] = 1;
        for (int op = 0x36; op <= 0x3a; op++)       // istore .. astore
            g_operands[op] = 1;
        g_operands[0x84] = 254;                     // iinc
        for (int op = 0x99; op <= 0xa8; op++)       // if<cond>, if_<cmp>, goto, jsr
            g_operands[op] = 251;
        g_operands[0xa9] = 1;                       // ret
        g_operands[0xaa] = 249;                     // tableswitch
        g_operands[0xab] = 250;                     // lookupswitch
        for (int op = 0xb2; op <= 0xb8; op++)       // get/putstatic, get/putfield, invoke*
            g_operands[op] = 2;
        g_operands[0xb9] = 4;                       // invokeinterface
        g_operands[0xba] = 4;                       // invokedynamic
        g_operands[0xbb] = 2;                       // new
        g_operands[0xbc] = 1;                       // newarray
        g_operands[0xbd] = 2;                       // anewarray
        g_operands[0xc0] = 2;                       // checkcast
        g_operands[0xc1] = 2;                       // instanceof
        g_operands[0xc4] = 3;                       // wide (with a load, store or ret)
        g_operands[0xc5] = 3;                       // multianewarray
        g_operands[0xc6] = 251;                     // ifnull
        g_operands[0xc7] = 251;                     // ifnonnull
        g_operands[0xc8] = 4;                       // goto_w
        g_operands[0xc9] = 4;                       // jsr_w
    }
}
