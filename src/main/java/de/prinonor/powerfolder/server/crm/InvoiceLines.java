/*
 * Collects invoice lines in insertion order as maps keyed quantity, unit_amount_decimal and
 * description, together with an optional currency string.
 */
package de.prinonor.powerfolder.server.crm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvoiceLines {
    private final List<Map<String, Object>> lines = new ArrayList<>();
    private String currency;

    /**
     * The price object is stored exactly as given, with no conversion or check.
     */
    public void addLine(int quantity, Object price, String description) {
        Map<String, Object> line = new HashMap<>();
        line.put("quantity", quantity);
        line.put("unit_amount_decimal", price);
        line.put("description", description);
        lines.add(line);
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    /**
     * Returns the live list, so any change the caller makes changes these lines.
     */
    public List<Map<String, Object>> getLines() {
        return lines;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
