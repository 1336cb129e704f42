/*
 * Builds a WalkupTree in which the root sets type to int and a bean child holds two field
 * children, the first of which overrides type as long. It then expands a template using %with%,
 * %foreach% and #name# through TemplateInterpreter into a byte stream and checks the text.
 */
package com.syrorio.srvtools.deploy.ejb.codegen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** EJBCGDriver fills a WalkupTree and expands its code templates through TemplateInterpreter. */
public class TemplateInterpreterTest
{
    @Test
    public void aChildOverridingAParentPropertyHidesItOnlyWhileCurrent()
    {
        WalkupTree root = new WalkupTree();
        root.addProperty("type", "int");
        WalkupTree bean = root.addChild("bean");
        bean.addChild("field").addProperty("type", "long");
        bean.addChild("field");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // %with bean% enters bean, and %foreach field% visits both fields. The first field prints
        // [long]; the second has no type of its own and finds int at the root. After the loop,
        // #type# at bean level is int again, which gives [long][int]|int.
        new TemplateInterpreter(out, root).doIt(new ByteArrayInputStream(
            "%with bean%%foreach field%[#type#]%end%|#type#%end%".getBytes(StandardCharsets.UTF_8)));
        assertEquals("[long][int]|int", out.toString(StandardCharsets.UTF_8));
    }
}
