package ag.bot.aris.tools;

import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * Методы для определения ввода пароля и его разблокировки.
 */

public class MyTaps {

    // ---------------------------------------- методы с данными ---------------------------------------------

    // пароль из кодов кнопок
    private static int[] exp = new int[] {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_DOWN,
    };

    private static ArrayList<Integer> act = new ArrayList<>();

    /**
     * Подбирает пароль из введенных символов, возвращает true если пароль введен правильно
     * @param keyCode Код нажатой кнопки
     * @return true, если пароль правильный
     */
    public static boolean unlockWithKey(int keyCode) {
        act.add(keyCode);

        // стирает лишние символы слева
        while (act.size() > exp.length) {
            act.remove(0);
        }

        return checkKeys();
    }

    // --------------------------------- методы с тачами -----------------------------------------

    // число кликов
    private static int count = 0;

    // момент первого тапа
    private static long startTap = 0;

    /**
     * Использует тапы по экрану для решения о разблокировке
     * @return true, если количество тапов четыре
     */
    public static boolean unlockWithTap() {

        long now = System.currentTimeMillis();

        log("time: " + (now - startTap));


        if (now - startTap > T.SEC_2) {
            // сброс, если первый тап был больше 2 секунд назад

            count = 0;
            startTap = now;
        }

        // increment count
        count++;
        log("count: " + count);

        // check count
        return (count == 4);
    }

    // ------------------------------------- методы проверки -----------------------------------------------

    /**
     * Проверяет, что массив act (коды кнопок) равен exp (пароль) по всем полям
     * @return выполняет сравнение и возвращает true, если все одинаковое
     */
    private static boolean checkKeys() {
        // массивы разной длины
        if (act.size() != exp.length) return false;

        // массивы равны?
        for (int i = 0; i < exp.length; i++) {
            // если значение не совпадает - неправильный пароль
            if (!act.get(i).equals(exp[i])) return false;
        }

        // если совпали все значения - разблокировка
        return true;
    }

    private static void log(String s) { Alog.w("MyTaps", s); }
}
