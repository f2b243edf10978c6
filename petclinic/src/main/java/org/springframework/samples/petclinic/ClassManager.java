/*
 * Reads a comma-separated list of class names from the classpath resource /classNames.meta and
 * eagerly loads each class through this class's loader. The list is read lazily by getAllClasses
 * and cached in the classes field, which loadAllClasses reuses.
 */
package org.springframework.samples.petclinic;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.springframework.stereotype.Component;

@Component
public class ClassManager {
    private String[] classes;
    /**
     * Each name that cannot be found is printed and skipped, so the remaining classes still load.
     */
    public void loadAllClasses() {
        for (String clazz : getAllClasses())
        {
            try {
                getClass().getClassLoader().loadClass(clazz.replace("/", "."));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // Reads comma-separated class names from /classNames.meta; '/' separators become '.'
    public String[] getAllClasses() {
        // Only a successful read is cached. A missing resource or any exception returns a new
        // empty array and leaves the field null, so the next call retries the read.
        if (classes == null)
        {
            try {
                InputStream resourceAsStream = getClass()
                            .getResourceAsStream("/classNames.meta");
                if (resourceAsStream == null) return new String[0];
                try (BufferedReader br = new BufferedReader(new InputStreamReader(resourceAsStream))) {
                    StringBuilder sb = new StringBuilder();
                    String line = br.readLine();

                    // Lines are appended with no separator, so a name split across lines is joined
                    // back together.
                    while (line != null) {
                        sb.append(line);
                        line = br.readLine();
                    }
                    classes = sb.toString().split(",");
                    String[] fixedClasses = new String[classes.length];
                    for (int i = 0; i < fixedClasses.length; i++)
                    {
                        // For example, "org/x/A,org/x/B" becomes {"org.x.A", "org.x.B"}.
                        fixedClasses[i] = classes[i].replace("/", ".");
                    }
                    classes = fixedClasses;
                }
            }
            catch (Exception ex)
            {
                return new String[0];
            }
        }
        return classes;
    }
}
