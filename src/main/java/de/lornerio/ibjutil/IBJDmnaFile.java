/*
 * Reads a text table file whose name must end in ".dmna" and holds it as a grid of strings with
 * row and column labels. The file has header lines of key and value, a line starting with '*', and
 * then one line per data row. The constructor does all the work. It collects the header, reads
 * mode, dims, form and sequ through getValue, and splits form into column formats with
 * analyseFormat. It takes the index bounds from lowb and hghb, lets analyseSequence (two
 * dimensions only) set row and column order, reads the rows, and ends with sortData. On failure
 * errorMsg is set, data is null and nRows and nCols are zero.
 */
package de.lornerio.ibjutil;

import de.lornerio.util.CFormat;
import de.lornerio.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

import javax.swing.JFrame;

public class IBJDmnaFile
{
    /**
     * Cell strings indexed [row][column], sized nRows by nCols once a file has loaded.
     */
    public String[][] data = null;
    /**
     * One entry per non-empty header line: [k][0] is the key and [k][1] is the rest of the line,
     * trimmed.
     */
    public String[][] header;
    /**
     * Per-parameter pieces of the form entry, filled by analyseFormat; their count is the column
     * count when there is one dimension.
     */
    public String[] parFormat;
    public String[] hLabel;
    public String[] vLabel;
    public String[] parName;
    /**
     * A five-character order string: first index letter, its direction, a separator, second index
     * letter, its direction. The default "i+:j+" applies when no sequ header is present.
     */
    public String parSequence;
    public String fileName;
    public int nRows, nCols;
    public String errorMsg = "";
    public boolean textMode = false;
    public boolean oneDim = false;
    public boolean twoDim = false;
    public boolean onePar = false;
    /**
     * The same cells in a fixed layout [offset in first index][offset in second index], whatever
     * order the file used, so analyseSequence can rebuild data in another order.
     */
    private String[][] dataSorted = null;
    /**
     * Low and high index bounds from the lowb and hghb headers, one entry per dimension.
     */
    private int[] iLow, iHgh;
    /**
     * For each displayed row (indI) or column (indJ), its offset from the low bound of the index
     * it shows.
     */
    private int[] indI, indJ;
    private boolean isIFirst = true;
    private boolean isIFwd = true;
    private boolean isJFwd = true;
    private final String CLASSNAME = new String("IBJDmnaFile");
    private final boolean DEBUG = true;

    public IBJDmnaFile(JFrame frame, String name)
    {
        int i, nh, ii;
        String s=null, format=null;
        Integer j;
        BufferedReader in=null;
        File file = null;

        // Set before the header is read so a file without sequ keeps the default order.
        parSequence = new String("i+:j+");

        data = null;
        vLabel = hLabel = parFormat = parName = null;
        nCols = nRows = 0;
        fileName = name;
        if(name == null)
        {
            return;
        }
        // The suffix is the text after the last '.', so dots in folder names do no harm.
        if((i = name.lastIndexOf('.')) < 0)
        {
            return;
        }
        if(!name.substring(i+1).equals("dmna"))
        {
            return;
        }
        try
        {
            file = new File(name);
            if(!file.exists())
            {
                errorMsg = new String("Datei "+name+" existiert nicht");
                return;
            }
            in = new BufferedReader(new FileReader(name));
            // First pass only counts non-empty lines before '*', so header can be allocated with
            // the right size. The second pass applies the same filter, which keeps i below nh.
            nh = 0;
            while((s = in.readLine()) != null)
            {
                s = s.trim();
                if(s.length() > 0 && s.charAt(0) == '*')
                    break;
                if(s.length() > 0)
                {
                    nh++;
                }
            }
            in.close();
            if(nh == 0)
                throw new Exception("keine Daten");
            header = new String[nh][2];
            if(DEBUG)System.out.println("DMNA: "+nh+" header lines");
            in = new BufferedReader(new FileReader(name));
            i = 0;
            while((s = in.readLine()) != null)
            {
                s = s.trim();
                if(s.length() <= 0)
                {
                    continue;
                }
                if(s.charAt(0) == '*')
                    break;
                // The key runs up to the first space or tab, whichever comes first. A line with no
                // separator gets " " as its value.
                if((ii = s.indexOf(' ')) == -1 || (s.indexOf('\t') >= 0 && s.indexOf('\t') < ii))
                {
                    ii = s.indexOf('\t');
                }
                if(ii == -1)
                {
                    header[i][0] = s.trim();
                    header[i][1] = " ";
                }
                else
                {
                    header[i][0] = s.substring(0, ii).trim();
                    header[i][1] = s.substring(ii+1).trim();
                }
                i++;
            }
            // A null line means the file ended before any line starting with '*'.
            if(s == null)
                throw new Exception("Startmarke '*' nicht gefunden");
            if((s = (String)getValue("mode", String.class)) != null)
            {
                textMode = s.equals("text");
            }
            // Only 1 or 2 sets a flag; any other value leaves both false and is rejected below.
            if((j = (Integer)getValue("dims", Integer.class)) != null)
            {
                oneDim = (j.intValue() == 1);
                twoDim = (j.intValue() == 2);
            }
            if((s = (String)getValue("form", String.class)) != null)
            {
                format = new String(s);
            }
            if((s = (String)getValue("sequ", String.class)) != null)
            {
                parSequence = new String(s);
            }
            // ---- Daten einlesen --- >
            if(DEBUG)System.out.println("DMNA: before analyseFormat");
            // Without a form header, format is still null here, and the exception this raises ends
            // in the catch block like any other read error.
            if(analyseFormat(format) < 0)
            {
                throw new Exception("<format> kann nicht behandelt werden");
            }
            if(!oneDim && !twoDim)
            {
                throw new Exception("<dims> > 2");
            }
            if(parFormat.length > 1 && twoDim)
                throw new Exception("mehrere Parameter nur mit <dims>=1 m\ufffdglich");
            
            if(DEBUG)System.out.println("DMNA: oneDim="+oneDim+", Format.length="+parFormat.length);
            if(oneDim)
            {
                iLow = new int[1];
                iHgh = new int[1];
            }
            else
            {
                iLow = new int[2];
                iHgh = new int[2];
            }
            // Each bound line must hold one integer per dimension, for example "lowb 1 1" when
            // there are two dimensions.
            for(i = 0; i < nh; i++)
            {
                if(header[i][0].equals("lowb"))
                {
                    Object[] o = extractObject(header[i][1], Integer.class, iLow.length, " \t");
                    for(int jj = 0; jj < iLow.length; jj++)
                        iLow[jj] = ((Integer)o[jj]).intValue();
                }
                else if(header[i][0].equals("hghb"))
                {
                    Object[] o = extractObject(header[i][1], Integer.class, iHgh.length, " \t");
                    for(int jj = 0; jj < iHgh.length; jj++)
                        iHgh[jj] = ((Integer)o[jj]).intValue();
                }
            }
            if(getValue("lowb", String.class)==null || getValue("hghb", String.class)==null)
                throw new Exception("<lowb> oder <hghb> nicht definiert");
            if(DEBUG)System.out.println("DMNA: ilow="+iLow[0]+", ihgh="+iHgh[0]);
            if(!oneDim)
                if(DEBUG)System.out.println("DMNA: ilow="+iLow[1]+", ihgh="+iHgh[1]);
            if(oneDim)
            {
                // One row per index value and one column per parameter. Rows are numbered from 1,
                // not from lowb: lowb 0 with hghb 4 gives 5 rows labelled 1 to 5.
                nCols = parFormat.length;
                nRows = iHgh[0]-iLow[0]+1;
                vLabel = new String[nRows];
                hLabel = new String[nCols];
                for(ii = 0; ii < nRows; ii++)
                    vLabel[ii] = Integer.toString(ii+1);
                for(ii = 0; ii < nCols; ii++)
                    hLabel[ii] = parName[ii];
            }
            else if(analyseSequence(parSequence) < 0)
            {
                throw new Exception("<sequ> kann nicht behandelt werden");
            }
            if(DEBUG)System.out.println("DMNA: ready to read data");
            if(DEBUG)System.out.println("DMNA: nRows="+nRows+", nCols="+nCols);
            data = new String[nRows][nCols];
            Object[] o;
            // Each data row must be the very next line, with no blank lines, and must hold at
            // least nCols tokens. Extra tokens are ignored.
            for(i = 0; i < nRows; i++)
            {
                if(DEBUG)System.out.println("DMNA: einlesen Zeile "+i);
                if((s = in.readLine()) == null)
                {
                    throw new Exception("Datei zu fr\ufffdh zu Ende");
                }
                if((o = extractObject(s, String.class, nCols, " \t")) == null)
                {
                    throw new Exception("Datenzeile"+i);
                }
                for(int jj = 0; jj < nCols; jj++)
                {
                    data[i][jj] = (String)o[jj];
                }
            }
            in.close();
        }
        catch(Exception e)
        {
            try { in.close(); } catch(Exception ee) {}
            errorMsg = new String("Fehler beim Einlesen der Dmna-Datei ("+e.getMessage()+")");
            System.out.println(errorMsg);
            data = null;
            vLabel = hLabel = parFormat = null;
            nCols = nRows = 0;
            return;
        }
        // Runs only after all rows are in data, because it copies data into dataSorted.
        if(twoDim)
            sortData();
    }

    /**
     * Copies each cell from its file position to dataSorted[offset][offset] using indI and indJ.
     * For example, with "i+:j-", lowb "1 1" and hghb "3 2", the file's cell data[0][0] is i=1, j=2
     * and lands in dataSorted[0][1].
     */
    void sortData()
    {
        int ii, jj;
        // When j comes first, rows show j and columns show i, so the shape is swapped to keep
        // dataSorted in the [i][j] layout.
        dataSorted = (isIFirst) ? new String[nRows][nCols] : new String[nCols][nRows];
        for(int i = 0; i < nRows; i++)
        {
            ii = indI[i];
            for(int j = 0; j < nCols; j++)
            {
                jj = indJ[j];
                if(isIFirst)
                    dataSorted[ii][jj] = data[i][j];
                else
                    dataSorted[jj][ii] = data[i][j];
            }
        }
    }
    
    
    /**
     * Splits format into one piece per '%'. Each piece runs from the text after the previous
     * piece, through the '%', up to the first 'e', 'f', 'd' or 's'. "Con%10.3e Dev%5.1f" gives
     * "Con%10.3e" and " Dev%5.1f". Each piece is handed to CFormat, whose desc becomes the
     * parameter name. Returns -1 for text shorter than 2 characters or with no '%'.
     */
    int analyseFormat(String format)
    {
        final String df = new String("efds");
        StringBuffer buf;
        int i, j, n, l;

        if((l = format.length()) < 2)
            return -1;
        // Counting '%' first fixes the number of parameters and so the array sizes.
        for(i = n = 0; i < l; i++)
        {
            if(format.charAt(i) == '%')
                n++;
        }
        if(n < 1)
            return -1;
        parName = new String[n];
        parFormat = new String[n];
        for(i = j = 0; i < n; i++)
        {
            buf = new StringBuffer(512);
            //heading
            char cs;
            while(j < l)
            {
                buf.append(cs = format.charAt(j++));
                if(cs=='%') break;
            }
            //argument
            char c;
            while(j < l)
            {
                buf.append(c=format.charAt(j++));
	            if(df.indexOf(c) >= 0) break;
            }
            CFormat.setString(buf.toString());
            parName[i] = CFormat.desc;
            parFormat[i] = buf.toString();
            if(DEBUG)System.out.println(CLASSNAME+":"+parName[i]+";"+parFormat[i]+";");
        }
        return 0;
    }

    /**
     * Extrahiert Objekte aus einer gegebenen Zeile.
     * @param s Eine gegebene Zeile.
     * @param cl Klasse der Objekte, sollte einer der Objektklassen String, Integer oder Double sein.
     * @param n Anzahl der Objekte, die man erwartet.
     * @return Ein Array von konkreten Objekten oder null, wenn nicht alle Objekte gefunden werden konnten.
     */
    private Object[] extractObject(String s, Class cl, int n)
    {
        return extractObject(s, cl, n, " ");
    }
    /**
     * Extrahiert Objekte aus einer gegebenen Zeile mit gegebenen Trenner.
     * @param s Eine gegebene Zeile.
     * @param cl Klasse der Objekte, sollte einer der Objektklassen String, Integer oder Double sein.
     * @param n Anzahl der Objekte, die man erwartet.
     * @param seps String von Trennerzeichen
     * @return Ein Array von konkreten Objekten oder null, wenn nicht alle Objekte gefunden werden konnten.
     */
    private Object[] extractObject(String s, Class cl, int n, String seps)
    {
        int i;
        // A null or blank line, or n below 1, gives null.
        if(s == null || n < 1)
            return null;
        s = s.trim();
        if(s.length() < 1)
            return null;
        StringBuffer buf = new StringBuffer(s);
        Object[] o;
        if(cl == Integer.class)
            o = new Integer[n];
        else if(cl == Double.class)
            o = new Double[n];
        else
            o = new String[n];
        // j flips between -1 and 1 at each '"', so only spaces inside a quoted span become '\r'.
        // The tokenizer then keeps a value like "a b" as one token.
        if(cl == String.class)
        { // first map internal ' ' within a string to '\r' 
            int j = -1;
            for (i = 0; i < s.length(); i++) {
                if (buf.charAt(i) == '"')
                    j *= -1;
                if (j == 1 && buf.charAt(i) == ' ')
                    buf.setCharAt(i, '\r');
            }
            s = buf.toString();
        }
        StringTokenizer st = new StringTokenizer(s, seps);
        for(i = 0; i < n && st.hasMoreTokens(); i++)
        {
            String ss = st.nextToken();
            try
            {
                if(cl == Integer.class)
                    o[i] = new Integer((int)Double.valueOf(ss).doubleValue());
                else if(cl == Double.class)
                    o[i] = Double.valueOf(ss);
                else
                { // map the '\r' back to ' ' (Strings)
                    StringBuffer _s = new StringBuffer(ss.trim());
                    for(int j=0; j<_s.length(); j++)
                        if (_s.charAt(j) == '\r')
                            _s.setCharAt(j, ' ');
                    // we finally remove the quotes ("")
                    o[i] = Util.unQuote(_s.toString());
                }
            }
            catch(NumberFormatException e)
            {
                return null;
            }
        }
        // Fewer than n tokens leave i below n and give null, so callers can tell a short line
        // apart.
        if(i != n)
            return null;
        return o;
    }

    /**
     * Sets the row order from sequence, then the labels and index maps from iLow and iHgh, which
     * must already be filled. Characters 0 and 3 name the indices, and character 3 must not repeat
     * character 0. Characters 1 and 4 must be '+' or '-'. Returns -1 on any other form.
     */
    public int analyseSequence(String sequence)
    {
        int i, j, ii, jj;

        if(sequence.length() != 5)
            return -1;
        if(sequence.charAt(0) == 'i')
        {
            isIFirst = true;
        }
        else if(sequence.charAt(0) == 'j')
            isIFirst = false;
        else
            return -1;
        if(sequence.charAt(3) == 'i' && isIFirst)
            return -1;
        if(sequence.charAt(3) == 'j' && !isIFirst)
            return -1;
        if(sequence.charAt(1) == '+')
        {
            if(isIFirst) isIFwd = true; else isJFwd = true;
        }
        else if(sequence.charAt(1) == '-')
        {
            if(isIFirst) isIFwd = false; else isJFwd = false;
        }
        else
            return -1;
        if(sequence.charAt(4) == '+')
        {
            if(isIFirst) isJFwd = true; else isIFwd = true;
        }
        else if(sequence.charAt(4) == '-')
        {
            if(isIFirst) isJFwd = false; else isIFwd = false;
        }
        else
            return -1;
        // i and j here select which bound slot feeds the rows and which feeds the columns.
        if(isIFirst)
        {
            i = 0; j = 1;
        }
        else
        {
            i = 1; j = 0;
        }
        nRows = iHgh[i]-iLow[i]+1;
        nCols = iHgh[j]-iLow[j]+1;
        data = new String[nRows][nCols];
        hLabel = new String[nCols];
        vLabel = new String[nRows];
        indI = new int[nRows];
        indJ = new int[nCols];

        // The direction of the index shown as rows decides the order. With bounds 1 to 3 and '-',
        // the labels are "3","2","1" and indI is 2,1,0.
        if(isIFirst ? isIFwd : isJFwd)
        {
            for(ii = iLow[i], jj = 0; ii <= iHgh[i]; ii++, jj++)
            {
                vLabel[jj] = Integer.toString(ii);
                indI[jj] = ii-iLow[i];
            }
        }
        else
        {
            for(ii = iHgh[i], jj = 0; ii >= iLow[i]; ii--, jj++)
            {
                vLabel[jj] = Integer.toString(ii);
                indI[jj] = ii-iLow[i];
            }
        }
        if(isIFirst ? isJFwd : isIFwd)
        {
            for(ii = iLow[j], jj = 0; ii <= iHgh[j]; ii++, jj++)
            {
                hLabel[jj] = Integer.toString(ii);
                indJ[jj] = ii-iLow[j];
            }
        }
        else
        {
            for(ii = iHgh[j], jj = 0; ii >= iLow[j]; ii--, jj++)
            {
                hLabel[jj] = Integer.toString(ii);
                indJ[jj] = ii-iLow[j];
            }
        }
        // During construction dataSorted does not exist yet, so only the layout is set. A later
        // call rebuilds data from dataSorted in the new order.
        if(dataSorted == null)
            return 0;
        data = new String[nRows][nCols];
        for(int y = 0; y < nRows; y++)
        {
            ii = indI[y];
            for(int x = 0; x < nCols; x++)
            {
                jj = indJ[x];
                if(isIFirst)
                    data[y][x] = dataSorted[ii][jj];
                else
                    data[y][x] = dataSorted[jj][ii];
            }
        }
        return 0;
    }

    /**
     * Looks only at the first header line with key s and parses its first token as cl. String
     * lookups also split at '"', so a quoted value comes back without the surrounding quotes.
     * Returns null for a missing key or a value that does not parse.
     */
    public Object getValue(String s, Class cl)
    {
        int i;
        String seps = (cl == String.class) ? " \"\t" : " \t";
        s.trim();
        for(i = 0; i < header.length; i++)
            if(header[i][0].equals(s))
            {
                Object[] o =
                extractObject(header[i][1], cl, 1, seps);
                if(o != null)
                    return o[0];
                return null;
            }
        return null;
    }

    /**
     * Like getValue, but returns n values of type cl split at spaces and tabs, or null when fewer
     * than n are present or one fails to parse.
     */
    public Object[] getVector(String s, Class cl, int n)
    {
        int i;
        s.trim();
        for(i = 0; i < header.length; i++)
            if(header[i][0].equals(s))
            {
                Object[] o = extractObject(header[i][1], cl, n, " \t");
                if(o != null)
                    return o;
                return null;
            }
        return null;
    }

    public static void main(String [] args){
        // Demo: loads a file from the working directory, with no frame, and prints its size, its
        // labels and one header value.
        IBJDmnaFile dmna = new IBJDmnaFile(null,"con11q2.dmna");
        System.out.println(dmna.nRows+","+dmna.nCols);
        System.out.println("HLABEL:");
        int i;
        for(i=0;i<dmna.nCols;i++) {
            System.out.println(dmna.hLabel[i]);
        }
        System.out.println("VLABEL:");
        for(i=0;i<dmna.nRows;i++) {
            System.out.println(dmna.vLabel[i]);
        }
        System.out.println("DELTA:"+dmna.getValue("DELTA",Double.class)+":");
        System.exit(0);
    }
}
