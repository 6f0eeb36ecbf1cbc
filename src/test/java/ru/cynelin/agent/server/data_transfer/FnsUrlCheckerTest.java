package ru.cynelin.agent.server.data_transfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.Recorder;
import ru.cynelin.agent.Stubs;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;

class FnsUrlCheckerTest {

    @Test
    void warnsAboutWrongFnsUrlOfRegister() throws Exception {
        FiscalPrinter fp = Stubs.context().getBean(FiscalPrinter.class);
        Stubs.startDevice("--fns-url", "nalog.example");
        fp.recreate(fp.getSocketAddress());
        Recorder recorder = new Recorder();

        new FnsUrlChecker(recorder.notifier(), fp).checkFnsUrl();

        assertTrue(recorder.has("некорректный адрес ФНС «nalog.example»"), recorder.calls::toString);
    }
}
