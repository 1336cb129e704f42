/*
 * Base editor unit for a page control. It holds the control, the editor and a font style, and
 * layout computes the width, ascent and descent that draw and the getters report. By default it
 * paints a gray box labelled with the control's name, or "Control" when there is no name. Cloning
 * copies an AgpControlBase through its cloneControl and any other control by writing it to bytes
 * and reading it back, then copies the layout fields into a new instance of the same subclass.
 * Static helpers create a shared bold 12-point Courier font and its metrics the first time they
 * are asked for.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.rteditor.AgiHTMLBlock;
import com.syrorio.rt.rteditor.AgiHTMLEditor;
import com.syrorio.rt.rteditor.AgiHTMLFontStyle;
import com.syrorio.rt.rteditor.AgiHTMLUnit;
import com.syrorio.rt.util.AgoObjectInputStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * HTML Unit Base for Controls
 * 
 */
public class AgpControlHTMLUnitBase implements AgiPageControlHTMLUnit {

    protected AgiHTMLEditor m_Editor;
    
    protected AgiPageControl m_Control;
    
    protected AgiHTMLFontStyle m_FontStyle;
    
    /**
     * Ascent, descent and width are the unit's size from the last layout or copyFrom; draw fills
     * an area width wide and ascent plus descent high.
     */
    protected int m_Ascent;
    
    protected int m_Descent;
    
    protected int m_Width;
    
    // Static fields
    public static Font m_SystemFont = null;
    
    public static FontMetrics m_SystemFontMetrics = null;
    
    public static int m_SystemFontAscent;
    
    public static int m_SystemFontHeight;
    
    /**
     * Any failure while copying, including a subclass without a usable no-argument constructor,
     * prints a message and returns null, so callers must check the result.
     */
    public AgiHTMLUnit cloneUnit(AgiHTMLBlock block) {
        try {
            if (m_Control instanceof AgpControlBase) {
                AgiPageControl new_control = ((AgpControlBase)m_Control).cloneControl();
                // Using getClass() makes the clone the same subclass as this unit, such as the
                // choice or data unit.
                AgpControlHTMLUnitBase new_unit = (AgpControlHTMLUnitBase)getClass().newInstance();
                new_unit.setControl(new_control);
                new_unit.copyFrom(this);
                return (new_unit);
            } else {
                ByteArrayOutputStream obytes = new ByteArrayOutputStream();
                ObjectOutputStream ostream = new ObjectOutputStream(obytes);
                ostream.writeObject(m_Control);
                ByteArrayInputStream ibytes = new ByteArrayInputStream(obytes.toByteArray());
                // The stream is given the class loader of the control's own class to use while
                // reading the copy back.
                AgoObjectInputStream istream = new AgoObjectInputStream(ibytes, m_Control.getClass().getClassLoader());
                AgiPageControl new_control = (AgiPageControl)istream.readObject();
                AgpControlHTMLUnitBase new_unit = (AgpControlHTMLUnitBase)getClass().newInstance();
                new_unit.setControl(new_control);
                new_unit.copyFrom(this);
                return (new_unit);
            }
        } catch (Exception e) {
            System.out.println("Error creating instance AgpControlHTMLUnitBase!");
            return (null);
        }
    }

    /**
     * A shallow copy: the editor and font style objects are shared with the source, and the
     * control is left alone, which is why cloneUnit calls setControl first.
     */
    public void copyFrom(AgpControlHTMLUnitBase src) {
        m_Editor = src.m_Editor;
        m_FontStyle = src.m_FontStyle;
        m_Ascent = src.m_Ascent;
        m_Descent = src.m_Descent;
        m_Width = src.m_Width;
    }
    
    public void draw(Graphics g) {
        Color c = g.getColor();
        g.setColor(Color.gray);
        g.fillRect(0, 0, m_Width, m_Ascent + m_Descent);
        String label = null;
        if (m_Control instanceof AgpControlBase) {
            label = ((AgpControlBase)m_Control).getName();
        }
        if (label == null)
            label = "Control";
        m_FontStyle.drawText(g, label, 0, m_Ascent);
        g.setColor(c);
    }

    public int getAscent() {
        return (m_Ascent);
    }
    
    public AgiPageControl getControl() {
        return (m_Control);
    }
    
    public String[] getDOMEvents() {
        return (null);
    }
    
    public String[] getDOMMethods() {
        return (null);
    }
    
    public String[] getDOMProperties() {
        return (null);
    }
    
    public int getDescent() {
        return (m_Descent);
    }
    
    public AgiHTMLFontStyle getFontStyle() {
        return (m_FontStyle);
    }
    
    /**
     * Measures with the shared system font, not with this unit's font style.
     */
    public static int getStringWidth(String string) {
        return (getSystemFontMetrics().stringWidth(string));
    }
    
    public static Font getSystemFont() {
        if (m_SystemFont != null)
            return (m_SystemFont);

        m_SystemFont = new Font("Courier", Font.BOLD, 12);
        return (m_SystemFont);
    }
    
    public static FontMetrics getSystemFontMetrics() {
        if (m_SystemFontMetrics != null)
            return (m_SystemFontMetrics);

        // Sets the height and ascent statics as a side effect, so they read 0 until this has run
        // once.
        m_SystemFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getSystemFont());
        m_SystemFontHeight = m_SystemFontMetrics.getHeight();
        m_SystemFontAscent = m_SystemFontMetrics.getAscent();
        return (m_SystemFontMetrics);
    }
    
    public int getWidth() {
        return (m_Width);
    }
    
    /**
     * The given sizes are ignored; the size comes only from the label text and the font's maximum
     * extents.
     */
    public void layout(int full_width, int full_height) {
        String label = null;
        if (m_Control instanceof AgpControlBase)
            label = ((AgpControlBase)m_Control).getName();
        if (label == null)
            label = "Control";
        m_Width = m_FontStyle.getTextWidth(label);
        m_Ascent = m_FontStyle.getMaxAscent();
        m_Descent = m_FontStyle.getMaxDescent();
    }
    
    /**
     * Undo, redo and resize do nothing in the base unit.
     */
    public void redo(AgpHTMLUndoable undoable) {
    }
    
    public void resize(int width, int height, int full_width, int full_height) {
    }
    
    public void setControl(AgiPageControl control) {
        m_Control = control;
    }
    
    public void setEditor(AgiHTMLEditor editor) {
        m_Editor = editor;
    }
    
    public void setFontStyle(AgiHTMLFontStyle fontstyle) {
        m_FontStyle = fontstyle;
    }
    
    public void undo(AgpHTMLUndoable undoable) {
    }
}
