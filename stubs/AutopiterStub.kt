// Stand-in for the Autopiter SOAP price service (v2/price), served under /autopiter/: login by
// UserID and Password with an AuthCoocies session cookie, then the catalogue and price lookups that
// AutopiterHTTPAPI sends, answered from the Autopiter parts in stubs/catalog.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AutopiterStub(private val catalog: Catalog) {
    private val sessions = ConcurrentHashMap.newKeySet<String>()

    fun answer(exchange: HttpExchange): Reply {
        val operation = exchange.requestHeaders.getFirst("SOAPAction").orEmpty().trim('"').substringAfterLast('/')
        val request = exchange.requestText()
        val session = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("AuthCoocies=") }
            ?.substringAfter('=')
        val live = session != null && session in sessions
        return when (operation) {
            "Authorization" -> {
                val account = catalog.read().account("autopiter")
                if (field(request, "UserID") == account.text("userId") && field(request, "Password") == account.text("password")) {
                    val newSession = UUID.randomUUID().toString()
                    sessions += newSession
                    soap(operation, "true", mapOf("Set-Cookie" to "AuthCoocies=$newSession; Path=/; HttpOnly"))
                } else {
                    soap(operation, "false")
                }
            }
            "IsAuthorization" -> soap(operation, live.toString())
            "FindCatalog", "GetPriceId" -> if (!live) {
                fault("Не выполнена авторизация")
            } else if (operation == "FindCatalog") {
                val number = field(request, "Number")
                soap(operation, catalog.read().parts("autopiter").filter { it.isArticle(number) }.joinToString("") {
                    row("SearchCatalogModel", "ArticleId" to articleId(it), "CatalogName" to it.brand, "Name" to it.name, "Number" to it.article)
                })
            } else {
                val articleId = field(request, "ArticleId")
                soap(operation, catalog.read().parts("autopiter").filter { articleId(it) == articleId }.joinToString("") {
                    row(
                        "PriceSearchModel",
                        "DetailUid" to it.key("autopiter"),
                        "SalePrice" to it.price.toString(),
                        "NumberOfAvailable" to it.stock.toString(),
                        "NumberOfDaysSupply" to it.days.toString(),
                        "DeliveryDate" to it.deliveryAt().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                        "CatalogName" to it.brand,
                        "Number" to it.article,
                        "Name" to it.name,
                    )
                })
            }
            else -> fault("Неизвестная операция $operation")
        }
    }

    // A positive number taken from the part's key, so it stays the same while the part does.
    private fun articleId(part: Part): String = part.key("autopiter", "article").take(12).toLong(16).toString()

    /**
     * Fields are found by a regex on the bare element name, unlike an XML parser: an element
     * written with a namespace prefix is missed, numeric character references stay undecoded, and
     * the first match wins even inside a nested element.
     */
    private fun field(xml: String, name: String): String =
        Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)?.trim()?.xmlUnescaped().orEmpty()

    private fun row(element: String, vararg values: Pair<String, String>): String =
        "<$element>" + values.joinToString("") { (name, value) -> "<$name>${value.xmlEscaped()}</$name>" } + "</$element>"

    private fun soap(operation: String, result: String, headers: Map<String, String> = emptyMap()) = Reply(
        200,
        envelope("<${operation}Response xmlns=\"http://www.autopiter.ru/\"><${operation}Result>$result</${operation}Result></${operation}Response>"),
        XML,
        headers,
    )

    private fun fault(message: String) =
        Reply(500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>${message.xmlEscaped()}</faultstring></soap:Fault>"), XML)

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>$body</soap:Body></soap:Envelope>"

    private fun String.xmlEscaped() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun String.xmlUnescaped() = replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    private companion object {
        const val XML = "text/xml; charset=utf-8"
    }
}
