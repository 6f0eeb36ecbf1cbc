package ru.cynelin.agent.utils.scheduler.objects;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.cynelin.agent.utils.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

/**
 * Writes StartBoundary as local date-time text through the shared pattern, with no time zone part.
 */
public class DateTimeAdapter extends XmlAdapter<String, XMLGregorianCalendar> {

    @Override
    public String marshal(final XMLGregorianCalendar date){
        return Pattern.YYYYMMDD_HHmmss_dash_colon_T.formatter().format(DateConverters.toLocalDateTime(date));
    }

    @Override
    public XMLGregorianCalendar unmarshal(final String date){
        // Text that fails to parse becomes the current local time instead of an error.
        try {
            return DateConverters.toXMLGregorianCalendar(LocalDateTime.parse(date, Pattern.YYYYMMDD_HHmmss_dash_colon_T.formatter()));
        } catch (final Exception err){
            return DateConverters.toXMLGregorianCalendar(Now.localDateTime());
        }
    }
}
