/** Stats 的属性块 */
public final class Attributes {
}
