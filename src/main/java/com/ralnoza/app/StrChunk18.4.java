/*
 * Holds a fixed list of Spanish interface text (labels, prompts, warnings and confirmation
 * messages) as Java string literals. The class is final, and its only method is a private static
 * factory with no fields or other state. Each call builds the whole list as one array literal and
 * returns it. Text that a caller extends at run time shows this by its shape: a trailing colon and
 * space, a leading bullet separator, or braces around a name.
 */
package com.ralnoza.app;

// Spanish UI strings.
final class StrChunk18 {
    /**
     * Returns a freshly allocated array on every call, so a caller that changes an element never
     * affects the next call's result. Being private and static, it can be called only from inside
     * StrChunk18 and needs no instance.
     */
    private static String[] makeS() {
        // Entries are kept exactly as written, repeats included ("Desbloquear", "Eliminar",
        // "Categoría" and "Precio al por mayor" each appear more than once), so the array's length
        // and each element's position depend on every literal staying in place. A lookup by value
        // would return the first match. Leading and trailing spaces and separators, as in " •
        // Merma: " or "Saldo: ", let a value be appended directly, so trimming them would run text
        // together. The recordatorio template names {name}, {amount} and {company} as fill-in
        // markers, and the quotes around "Inventario por lotes" are escaped to stay inside their
        // literals.
        return new String[]{
            "Unidades/Bolsas", "Unidades/bolsas fabricadas",
            " unidades • Coste de producción: ", "Desconocido", "Desbloquear", "Desbloquear", "Desbloquea primero con el código de acceso", "Cambios sin guardar", "Gastos inusuales",
            "Hasta esta fecha", "Actualizar el precio de venta desde la tarifa de la factura", " • Unidad de uso: ", "Unidad de uso", "Unidad de uso: ", "Unidad de uso: ¿en qué unidad se escribirán las cantidades en producción? Para productos químicos, etc., selecciona gramos", "Unidad de uso: kg",
            " • Usado hoy ", "Filas válidas: ", " • Valor ", "Verificación de que Débito = Crédito", "Versión ",
            ") — Ver todos los pedidos ←", ") — Ver todos los terceros ←", "Ver factura creada", "Ver factura creada — N.º ", "Ver cuenta completa", "Ver inventario",
            "Avisar al salir de un formulario sin guardar", " no se encontró en tu lista — debe crearse antes de registrarlo.", " • Merma: ",
            ", merma ", "Merma", "Análisis de mermas", "Merma (bolsas)", "Coste de merma absorbido: ",
            "Porcentaje de merma: ", " bolsas desperdiciadas/rechazadas × coste por bolsa) — este coste ya está incluido en el precio de las bolsas buenas", "Sitio web", "Tarjeta semanal — ", "Detalle de la semana", "Peso",
            "Peso (materia prima en kg)",
            "Bienvenido", "Número de WhatsApp",
            "Cuando esté ACTIVADO, aparecerán los campos de número de lote y caducidad en las líneas de compra de esta materia prima y el lote se mostrará en la lista \"Inventario por lotes\".",
            "Cuando esté ACTIVADO, los lotes de producción de este artículo aparecerán en la lista \"Inventario por lotes\". Esto es solo una lista de referencia — no cambia la contabilidad de costes/inventario.",
            "Qué registro se creó, cambió o eliminó y cuándo — con prueba", "Modo de marca blanca — tu propia marca", " • Al por mayor ",
            "Precio al por mayor", "Precio al por mayor", "Precio al por mayor — ", "Precio al por mayor (opcional)",
            "De quién es el saldo y qué antigüedad tiene — con prioridad de cobro",
            "Retirada: ", "Trabajador no encontrado", "Trabajadores, tarjetas semanales, pagos",
            "Días laborables: ", "Escribir nuevo pedido", "Escribe el código (p. ej. 890123456789)",
            "Escribe el nombre del artículo o elige uno de abajo",
            "Escribe el nombre e introduce la cantidad y la tarifa",
            "Escribe las nuevas tarifas (deja en blanco lo que no deba cambiar) — el impacto se calcula a partir de la fórmula (formulación) actual de cada producto. El precio sugerido es solo una sugerencia; no se aplica automáticamente.", "Escribe el nombre del tercero",
            "Escribe el nombre de la materia prima/artículo o elige uno de abajo",
            "Escribe el nombre de la materia prima o elige uno de abajo",
            "Escribe tus datos una vez — estos datos aparecerán en la parte superior de cada factura y en la primera pantalla de la app. Puedes cambiarlos en cualquier momento después desde Configuración.",
            "Escribe tu propia unidad", "Escribe tu propia unidad…", "Escribe tu propia unidad",
            "Código de acceso incorrecto", "Código de acceso incorrecto — inténtalo de nuevo", "Resumen de ganancias y pérdidas del año", "Sí", "Sí, borrar todo",
            "Sí, guardar", "Tienes por cobrar", "Cambiaste este formulario sin guardar. ¿Volver sin guardar?",
            "Tu nombre", "Tu nombre (Propietario)", "Tu palabra antes de cada número de documento — déjalo vacío para solo números.",
            "Añadir unidad extra", "Añadir unidad personalizada", "Asignar unidades", "Unidad base",
            "Unidades aplicadas", "Aplicar a todos", "Este artículo tiene registros; las líneas antiguas no cambiarán", "Correcto",
            "Vista previa", "Problemas", "Categoría", "Cambiar unidad del artículo", "Elegir unidad",
            "1 unidad secundaria = ¿cuántas unidades base?", "Unidades personalizadas",
            "Nombre de la unidad", "Aún no hay unidades personalizadas", "Símbolo", "Eliminar",
            "Unidad de visualización", "La conversión debe ser un número positivo", "Hay un problema en la configuración", "La unidad base no es válida",
            "Algunas unidades no llegan a la unidad base", "Unidades de embalaje extra", "Factor",
            "Cantidad en unidad de referencia", "Historial de cambios de unidades", "Unidades del artículo",
            "Un maund = cuántos kg (vacío = sin definir)",
            "Nota: el sistema no supone nada; el maund solo se convierte si introduce los kg aquí.",
            "Permitir (heredado)", "Bloquear", "El stock quedaría negativo; no se puede guardar",
            "Política de stock negativo", "Advertir y continuar",
            "El stock de algunos artículos quedará negativo. ¿Guardar?", "Ninguna",
            "Precios por unidad", "Unidad de compra predeterminada", "Precio de compra", "Decimales de cantidad",
            "Relativo a", "Unidad de venta predeterminada", "Precio de venta", "Guardar unidades",
            "Unidades guardadas", "Buscar una unidad", "Unidad secundaria", "Seleccionar artículos",
            "Ajustes de unidades", "Unidades", "Ver en unidades base", "Ver en unidades de visualización",
            "Precio mayorista",
            "Esta actualización es obligatoria. Actualiza para crear nuevas entradas: todos tus datos actuales están seguros y puedes verlos.", "Aviso: esta versión dejará de funcionar pronto. Días restantes: ", "Más tarde", "Nueva versión: ",
            "Actualizar ahora", "No se pudo abrir el enlace: abre tradebook.example/download en tu navegador para actualizar", "Versión antigua: las nuevas entradas están pausadas — actualiza primero la aplicación. Tus datos están seguros.",
            "Actualización de la app", "Hay una nueva versión disponible", "Ver mis datos (solo lectura)", "Novedades", "Tu versión actual: ",
            "Todo", "Avanzado: editar JSON", "Crear borrador", "Complete los datos", "Seleccionar", "Categoría",
            "Elegir categoría existente", "Elegir unidad", "Pago registrado", "Cheque compensado — ", "¿Registrar también el pago correspondiente a este cheque?",
            "Cheque compensado", "Registrar pago", "No, solo el registro", "Añadir regla cruzada", "Factor (1 primero = ? segundo)", "Desde la unidad",
            "Regla no válida: elija dos unidades distintas y un factor mayor que 0", "Aún no hay reglas cruzadas", "Reglas entre unidades", "A la unidad", "Eliminar", "Grupo",
            "Elegir grupo existente", "Retener factura", "Sin facturas retenidas", "Reanudar", "Factura retenida", "Facturas retenidas",
            "Artículos: ", "Cuenta de pago", "Convertir en factura de compra", "Convertido en factura de compra", "Nueva orden de compra",
            "N.º de orden ", "Aún no hay órdenes de compra", "Cerrada", "Abierta", "Órdenes de compra", "Buscar",
            "Documentos", "Busque un cliente, artículo o documento", "Artículos", "Sin resultados", "Clientes", "Hora",
            "Tarifas de coste por saco", "Descuento %",
            "Aún no hay artículos", "Aún no hay contactos", "Caducado", "Caduca en 30 días", "Alerta de caducidad",
            "Dirección", "Categoría", "Ciudad", "Código",
            "Dirección (recibir/dar)", "Grupo", "Nivel de stock bajo", "Nombre", "Saldo inicial", "Stock inicial", "Teléfono",
            "Precio (por paquete)", "Precio de compra", "Precio de venta",
            "Cant. gratis", "Filas con error", "Clientes", "Importar ahora", "Importado:",
            "Sin datos en el archivo",
            "Añada contactos y artículos en lote desde Excel/CSV. Las columnas se asignan y previsualizan antes.",
            "Asignar columnas", "Elija la columna correcta para cada campo. Ya hay una sugerencia.",
            "Materias primas", "— Ninguna —", "Elegir archivo CSV",
            "Política de duplicados", "Omitir duplicados", "Actualizar duplicados", "Vista previa",
            "Productos", "Filas", "Omitidos", "Proveedores", "Importar CSV (contactos/artículos)",
            "Válidas", "Cantidad", "Editar línea", "Abrir la lista de artículos", "Convertido", "Abierto",
            "Acciones rápidas", "Recordar a todos los deudores", "Lista de recordatorios completa",
            "No hay deudores", "Omitir", "Días límite (solo resaltar)", "Mensaje recordatorio (plantilla)",
            "Escriba su mensaje: {name} nombre, {amount} importe, {company} su empresa. Vacío = mensaje estándar.",
            "Ajustes de recordatorio de pago", "Zona de peligro", "Restablecimiento completo",
            "Empresa y licencia", "Cambio de empresa, licencia, marca",
            "General", "Perfil, idioma, fecha, recordatorios",
            "Módulos", "Desactive secciones que no use",
            "Contactos y artículos", "Productos, materias primas, costes",
            "Impresión y tema", "Tema de factura, impresora, prefijos",
            "Seguridad y equipo", "Códigos y perfiles de equipo",
            "Transacciones", "Reglas de factura, términos, transporte, campos",
            "Añadir firma", "Cambiar firma", "Quitar firma", "Imagen de firma", "Estado",
            "4: Banda fina", "5: Rayado", "6: Dos tonos",
            "Sin grupo", "Añadir dirección", "Nombre de la dirección (ej. Casa / Tienda)", "Dirección completa",
            "Direcciones", "Copia automática completada", "La copia automática falló: ",
            "El último intento falló: ", "Última copia automática: ", "Aún no hay copia automática",
            "Sin carpeta — copia automática desactivada", "Elegir carpeta de copia automática",
            "Copia automática",
            "Marca", "Elegir una marca existente", "Dirección predeterminada",
            "Añadir asiento de préstamo", "Saldo: ", "Aún no hay asientos de préstamo",
            "Vista de diario de cuentas de préstamo", "Préstamos",
            "Saldo total de préstamos: ", "Crear orden de compra", "Aún no hay direcciones adicionales",
            "Fijar precio"
        };
    }
}
