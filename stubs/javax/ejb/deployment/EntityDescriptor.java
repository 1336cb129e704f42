// Stand-in for the EJB 1.0 entity bean descriptor (see DeploymentDescriptor).
package javax.ejb.deployment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

public class EntityDescriptor extends DeploymentDescriptor
{
    private transient Field[] m_containerManagedFields;
    private String m_primaryKeyClassName;

    public Field[] getContainerManagedFields() { return m_containerManagedFields; }
    public void setContainerManagedFields(Field[] fields) { m_containerManagedFields = fields; }
    public String getPrimaryKeyClassName() { return m_primaryKeyClassName; }
    public void setPrimaryKeyClassName(String name) { m_primaryKeyClassName = name; }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        Field[] fields = m_containerManagedFields == null ? new Field[0] : m_containerManagedFields;
        out.writeInt(fields.length);
        for (Field f : fields)
        {
            out.writeUTF(f.getDeclaringClass().getName());
            out.writeUTF(f.getName());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        m_containerManagedFields = new Field[in.readInt()];
        for (int i = 0; i < m_containerManagedFields.length; i++)
        {
            Class c = Members.load(in.readUTF());
            String name = in.readUTF();
            try
            {
                m_containerManagedFields[i] = c.getDeclaredField(name);
            }
            catch (NoSuchFieldException e)
            {
                throw new java.io.InvalidObjectException("No field " + name + " in " + c.getName());
            }
        }
    }
}
